/*
 * Looks up the device id for a final identifier, software type and release version with an
 * authorized GET. It returns the response body with its first and last characters removed. The
 * Authorization header combines the given finalIdentifier with the access token, non-200 codes are
 * logged, and the stream is closed in finally.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.obbetia.connect.healthmanager.core.util.SHCDoubleEncrypt;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDeviceIdService {
	
	private static final Logger log = LoggerFactory.getLogger(GetDeviceIdService.class);

	public static String getDeviceIdForDevice(String finalIdentifier,
			String softwareType, String releaseVersion, String access_token)
			throws IOException {
		InputStream is = null;

		try {
			// The three values are joined into the query without URL encoding, so they must
			// already be safe to place in a query.
			String query = "?finalidentifier=" + finalIdentifier
					+ "&SoftwareType=" + softwareType + "&ReleaseVersion="
					+ releaseVersion;

			String url = "https://api.healthcloud.example/BHMCWebAPI/User/GetDeviceIdForDevice" + query;
			URL localURL = new URL(SHCDoubleEncrypt.cloudUrl(url));

			HttpURLConnection uc = (HttpURLConnection) localURL.openConnection();
			uc.setConnectTimeout(10000);
			uc.setRequestMethod("GET");
			// Header format is Android#<finalIdentifier>#<token>, where the identifier comes from
			// the parameter.
			uc.setRequestProperty("Authorization",
					"Android#" + finalIdentifier + "#" + access_token);
			uc.setDoInput(true);

			uc.connect();

			int responseCode = uc.getResponseCode();
			if (responseCode != 200) {
				log.debug("Requested Url : " + url + " :: Response code : " + responseCode);					
			}
			is = uc.getInputStream();

			// Example: a body of "abc" in quotes yields abc. A body shorter than two characters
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
