/*
 * Fetches product overview image data with a GET to a URL assembled from five caller strings,
 * rewritten by SHCDoubleEncrypt.cloudUrl, and returns the raw body as a string. The pieces are
 * joined with no separators added. Non-200 codes are logged, and the stream is closed in finally.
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

public class GetProductOverviewImages {

	private final Logger log = LoggerFactory.getLogger(GetProductOverviewImages.class);

	public String callWebErvice(String websiteUrl,String productGroup,String productID, String countryCode, String filePath) throws IOException {
		InputStream inputStream = null;
		try {
			
			// Only double quotes in productID are escaped, as %22; for example, 12"A becomes
			// 12%22A. The other parts are used as given, so callers must supply any slashes
			// between them, and a null productID throws NullPointerException.
			String url = websiteUrl + productGroup + productID.replace("\"", "%22") + countryCode + filePath;
			URL localURL = new URL(SHCDoubleEncrypt.cloudUrl(url));

			HttpURLConnection httpUrlConnection = (HttpURLConnection) localURL.openConnection();
			httpUrlConnection.setConnectTimeout(10000);
			httpUrlConnection.setRequestMethod("GET");
			httpUrlConnection.setDoInput(true);

			httpUrlConnection.connect();
			int responseCode = httpUrlConnection.getResponseCode();
			if (responseCode != 200) {
				
				log.debug("Requested Url : " + url + " :: Response code : " + responseCode);					
			} 
			// For codes of 400 or above this call throws an IOException to the caller.
			inputStream = httpUrlConnection.getInputStream();

			StringBuilder jsonString = new StringBuilder();
			jsonString.append(Utilities.readInputStream(inputStream));
			httpUrlConnection.disconnect();
			return jsonString.toString();

		} finally {
			if (inputStream != null)
				inputStream.close();
		}
	}

}
