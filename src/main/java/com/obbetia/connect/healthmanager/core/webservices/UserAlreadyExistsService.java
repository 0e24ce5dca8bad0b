/*
 * Builds a GET URL from the caller's prefix and the e-mail address and returns the response body
 * as text.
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

/**
 * Asks the server whether an account exists for the e-mail address. The caller's URL ends in
 * "emailId="; the address is appended URL-encoded. Returns the response body.
 */
public class UserAlreadyExistsService {

	private static final Logger log = LoggerFactory.getLogger(UserAlreadyExistsService.class);

	public String callWebErvice(String url, String emailId) throws IOException {
		InputStream is = null;
		try {
			// URLEncoder uses form encoding: "@" becomes %40, "+" becomes %2B and a space becomes
			// "+", so "a b+c" gives "a+b%2Bc".
			String requestUrl = url + URLEncoder.encode(emailId, "UTF-8");
			HttpURLConnection uc = (HttpURLConnection) new URL(SHCDoubleEncrypt.cloudUrl(requestUrl)).openConnection();
			uc.setConnectTimeout(10000);
			uc.setRequestMethod("GET");
			uc.setDoInput(true);
			uc.connect();

			int responseCode = uc.getResponseCode();
			// Codes other than 200 are only logged, with the encoded address inside the URL; for
			// 400 and above getInputStream throws IOException before any body is read.
			if (responseCode != 200) {
				log.debug("Requested Url : " + requestUrl + " :: Response code : " + responseCode);
			}
			is = uc.getInputStream();
			String response = Utilities.readInputStream(is);
			uc.disconnect();
			return response;
		} finally {
			if (is != null)
				is.close();
		}
	}
}
