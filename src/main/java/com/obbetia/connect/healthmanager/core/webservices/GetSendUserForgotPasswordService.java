/*
 * Asks the server to send a forgot-password mail for an email address with an unauthenticated GET.
 * It returns the response body with its first and last characters removed. Non-200 codes are
 * logged, and the stream is closed in finally.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.obbetia.connect.healthmanager.core.util.SHCDoubleEncrypt;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSendUserForgotPasswordService {
	
	private static final Logger log = LoggerFactory.getLogger(GetSendUserForgotPasswordService.class);

	public static String getUserForgotPasswordMail(String emailAddress)
			throws IOException {
		InputStream is = null;

		try {
			// The address is URL-encoded as UTF-8, so characters such as + and @ are sent as %2B
			// and %40 and reach the server unchanged.
			String query = "?emailAddress=" + URLEncoder.encode(emailAddress,
					"UTF-8");

			String url = "https://api.healthcloud.example/BHMCWebAPI/User/GetSendUserForgotPasswordMailFromIPhone"
					+ query;
			URL localURL = new URL(SHCDoubleEncrypt.cloudUrl(url));

			HttpURLConnection uc = (HttpURLConnection) localURL.openConnection();
			uc.setConnectTimeout(10000);
			uc.setRequestMethod("GET");
			uc.setDoInput(true);

			uc.connect();

			int responseCode = uc.getResponseCode();
			if (responseCode != 200) {
				// The logged URL contains the encoded email query.
				log.debug("Requested Url : " + url + " :: Response code : " + responseCode);					
			}
			is = uc.getInputStream();

			// Example: a body of "ok" in quotes yields ok. A body shorter than two characters
			// makes substring throw StringIndexOutOfBoundsException.
			StringBuilder jsonString = new StringBuilder();
			jsonString.append(Utilities.readInputStream(is));
			uc.disconnect();

			// strip the surrounding quotes of the returned value
			return jsonString.toString().substring(1,
					jsonString.toString().length() - 1);

		} finally {
			if (is != null)
				is.close();
		}
	}

}
