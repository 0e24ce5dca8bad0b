/*
 * Requests the highest UUID recorded for a user's devices with an authorized GET and returns the
 * raw response body. The udid query value is a fixed string that is URL-encoded, and the
 * Authorization header joins Constants.FINAL_IDENTIFIER with the given access token. Non-200 codes
 * are logged, and the stream is closed in finally.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.SHCDoubleEncrypt;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetMaxUUIDfromUserDevicesService {
	
	private static final Logger log = LoggerFactory.getLogger(GetMaxUUIDfromUserDevicesService.class);

	public static String callWebErvice(String access_token) throws IOException{
		InputStream is = null;
		try {
			// The udid is a constant in the code rather than a parameter, so every call sends the
			// same value.
			String url = "https://api.healthcloud.example/BHMCWebAPI/" + "User/GetMaxUUIDfromUserDevices?udid="
					+ URLEncoder.encode("C00127EF-625A-3F79-87AC-BD01E6498FBF",
							"UTF-8");
			URL localURL = new URL(SHCDoubleEncrypt.cloudUrl(url));

			HttpURLConnection uc = (HttpURLConnection) localURL.openConnection();
			uc.setConnectTimeout(10000);
			uc.setRequestMethod("GET");
			// Header format is Android#<FINAL_IDENTIFIER>#<token>, the same shape
			// CallRestAPIService builds.
			uc.setRequestProperty("Authorization", "Android#"+ Constants.FINAL_IDENTIFIER + "#" + access_token);
			uc.setDoInput(true);

			uc.connect();
			int responseCode = uc.getResponseCode();
			if (responseCode != 200) {
				log.debug("Requested Url : " + url + " :: Response code : " + responseCode);					
			}
			is = uc.getInputStream();

			// Codes of 400 or above make getInputStream throw before this point, so only bodies of
			// successful replies are returned.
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
