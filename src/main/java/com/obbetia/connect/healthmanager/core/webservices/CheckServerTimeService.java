/*
 * Fetches the server's UTC time with a GET to a fixed synchronization path, rewritten by
 * SHCDoubleEncrypt.cloudUrl, and returns the raw response body as a string. A non-200 status is
 * only logged, and the stream is closed in finally.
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

public class CheckServerTimeService {
	
	private static final Logger log = LoggerFactory.getLogger(CheckServerTimeService.class);

	public static String callWebErvice() throws IOException {
		InputStream is = null;
		try {
			// The path is sent as is, so its slashes stay route separators.
			String url = "https://api.healthcloud.example/BHMCWebAPI/"
					+ "Synchronization/GetServerUTCTime/";
			URL localURL = new URL(SHCDoubleEncrypt.cloudUrl(url));

			HttpURLConnection uc = (HttpURLConnection) localURL.openConnection();
			// 10000 ms, so connecting gives up after 10 seconds; reading uses the default timeout.
			uc.setConnectTimeout(10000);
			uc.setRequestMethod("GET");
			uc.setDoInput(true);
 
			uc.connect();
			int responseCode = uc.getResponseCode();
			if (responseCode != 200) {
				// Logs the URL as built, before cloudUrl rewrites it.
				log.debug("Requested Url : " + url + " :: Response code : " + responseCode);					
			} 
			is = uc.getInputStream();

			// getInputStream is used for every status and throws for codes of 400 or above, so
			// only bodies of successful replies reach this point.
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
