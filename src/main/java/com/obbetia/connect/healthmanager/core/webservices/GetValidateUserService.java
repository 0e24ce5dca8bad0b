/*
 * Sends the e-mail address and password as URL-encoded query parameters of a GET request and
 * returns the body read from the connection as a string.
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
 * Checks the user's e-mail and password with the server and returns the user's details as JSON
 * (GetValidateUserDetails; its EncryptedPassword is null when the password is wrong).
 */
public class GetValidateUserService {

	private static final Logger log = LoggerFactory.getLogger(GetValidateUserService.class);

	/**
	 * Static, unlike the other services here; the URL goes through SHCDoubleEncrypt.cloudUrl
	 * before the connection is opened.
	 */
	public static String callWebErvice(String emailAddress, String password) throws IOException {
		InputStream is = null;
		try {
			String url = "https://api.healthcloud.example/BHMCWebAPI/User/GetValidateUser?emailAddress="
					+ URLEncoder.encode(emailAddress, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8");
			HttpURLConnection uc = (HttpURLConnection) new URL(SHCDoubleEncrypt.cloudUrl(url)).openConnection();
			uc.setConnectTimeout(10000);
			uc.setRequestMethod("GET");
			uc.setDoInput(true);
			uc.connect();

			int responseCode = uc.getResponseCode();
			// A code other than 200 is only logged; for 400 and above getInputStream then throws
			// IOException, so the caller gets an exception and not an error body.
			if (responseCode != 200) {
				log.debug("Requested Url : GetValidateUser :: Response code : " + responseCode);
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
