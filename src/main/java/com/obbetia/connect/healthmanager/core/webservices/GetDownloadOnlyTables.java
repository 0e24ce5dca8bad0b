/*
 * Downloads data for download-only tables by POSTing a caller-built JSON string and returning the
 * raw response body. callWebErvice is an instance method but uses no instance state. The connect
 * timeout is 60 seconds, a 400 reply comes from the error stream, and the stream is closed in
 * finally.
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

public class GetDownloadOnlyTables {
	
	private static final Logger log = LoggerFactory.getLogger(GetDownloadOnlyTables.class);

	/**
	 * params must be non-null JSON text, and no Authorization header is sent with it.
	 */
	public String callWebErvice(String params) throws IOException {
		InputStream is = null;
		try {
			String url = "https://api.healthcloud.example/BHMCWebAPI/Synchronization/DownloadDataForDownloadOnlyTables/";
			URL localURL = new URL(SHCDoubleEncrypt.cloudUrl(url));

			HttpURLConnection uc = (HttpURLConnection) localURL.openConnection();
			uc.setConnectTimeout(60000);
			uc.setDoInput(true);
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
			
			
			// Only 400 uses the error stream. Other codes of 400 or above make getInputStream
			// throw an IOException.
			if (responseCode == 400)
				is = uc.getErrorStream();
			else
				is = uc.getInputStream();

			StringBuilder jsonString = new StringBuilder();

			jsonString.append(Utilities.readInputStream(is));

			// Runs only on the normal path, after the body has been fully read.
			uc.disconnect();

			return jsonString.toString();

		} finally {
			if (is != null)
				is.close();
		}
	}
}
