/*
 * Asks the server about the device's sync version with a GET that carries Constants.syncVersion as
 * the deviceSyncVersion query parameter, and returns the raw response body. The URL passes through
 * SHCDoubleEncrypt.cloudUrl, non-200 codes are logged, and the stream is closed in finally.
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

public class CheckSyncVersionService {
	
	private static final Logger log = LoggerFactory.getLogger(CheckSyncVersionService.class);

	public static String callWebErvice() throws IOException {
		InputStream is = null;
		try {
			// Only the version is URL-encoded as UTF-8, so spaces or symbols in it cannot break
			// the query; for example, "1.2 b" becomes "1.2+b".
			String url = "https://api.healthcloud.example/BHMCWebAPI/"
					+ "Synchronization/GetCheckSyncVersion?deviceSyncVersion="
					+ URLEncoder.encode(Constants.syncVersion,"UTF-8");
			URL localURL = new URL(SHCDoubleEncrypt.cloudUrl(url));

			HttpURLConnection uc = (HttpURLConnection) localURL.openConnection();
			uc.setConnectTimeout(10000);
			uc.setRequestMethod("GET");
			uc.setDoInput(true);

			uc.connect();
			int responseCode = uc.getResponseCode();
			if (responseCode != 200) {
				// The logged URL is the one before cloudUrl.
				log.debug("Requested Url : " + url + " :: Response code : " + responseCode);					
			}
			is = uc.getInputStream();

			// As with the other GET calls, a status of 400 or above makes getInputStream throw
			// before this point.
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
