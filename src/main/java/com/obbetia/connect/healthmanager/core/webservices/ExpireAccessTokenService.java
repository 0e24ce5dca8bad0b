/*
 * Ends an API session by POSTing a caller-built JSON string to the logout endpoint and returning
 * the response body. The request uses a 60-second connect timeout and a JSON content type, and
 * sends no Authorization header, so any session data travels only in params. A 400 reply is read
 * from the error stream, and the stream is closed in finally.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.obbetia.connect.healthmanager.core.util.SHCDoubleEncrypt;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpireAccessTokenService {
	
	private static final Logger log = LoggerFactory.getLogger(ExpireAccessTokenService.class);

	/**
	 * params must be non-null, already serialized JSON text; it is sent without any check.
	 */
	public static String callWebErvice(String params)
			throws IOException {
		InputStream is = null;
		try {
			String url = "https://api.healthcloud.example/BHMCWebAPI/Common/LogoutFromAPI/";
			URL localURL = new URL(SHCDoubleEncrypt.cloudUrl(url));

			HttpURLConnection uc = (HttpURLConnection) localURL.openConnection();
			uc.setConnectTimeout(60000);
			uc.setDoInput(true);
			// Output must be enabled before connect so that the body can be written afterwards.
			uc.setDoOutput(true);

			uc.setRequestMethod("POST");
			uc.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");

			uc.connect();

			DataOutputStream localDataOutputStream = new DataOutputStream(
					uc.getOutputStream());
			// getBytes() uses the platform default charset, UTF-8 on Android, which matches the
			// declared charset.
			localDataOutputStream.write(params.getBytes());
			localDataOutputStream.flush();
			localDataOutputStream.close();

			int responseCode = uc.getResponseCode();
			if (responseCode != 200) {
				log.debug("Requested Url : " + url + " :: Response code : " + responseCode);					
			}

			// Only 400 uses the error stream. Any other code of 400 or above makes getInputStream
			// throw an IOException.
			if (responseCode == 400)
				is = uc.getErrorStream();
			else
				is = uc.getInputStream();

			StringBuilder jsonString = new StringBuilder();
			jsonString.append(Utilities.readInputStream(is));

			uc.disconnect();

			return jsonString.toString();

		} finally {
			if (is != null)
				is.close();
		}
	}

}
