/*
 * Sends a JSON body by POST and returns the response body as text. callWebErvice serializes the
 * parameter map with Gson and hands it to post, which PostUpdateRegistrationService also calls, so
 * a change to post affects both requests.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.google.gson.Gson;
import com.obbetia.connect.healthmanager.core.util.SHCDoubleEncrypt;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts the given user details as JSON to the given URL (the caller names the endpoint, e.g.
 * User/PostCreateNewUser/) and returns the response body.
 */
public class PostCreateNewUserService {

	private static final Logger log = LoggerFactory.getLogger(PostCreateNewUserService.class);

	/**
	 * Passes null, so these calls send no Authorization header.
	 */
	public String callWebErvice(String url, Map<Object, Object> params) throws IOException {
		return PostCreateNewUserService.post(url, new Gson().toJson(params), null);
	}

	/**
	 * POSTs the JSON body; an authorization header is sent when one is given. A 400 response body
	 * is returned like a 200 one; other error codes throw from getInputStream.
	 */
	static String post(String url, String body, String authorization) throws IOException {
		InputStream is = null;
		try {
			HttpURLConnection uc = (HttpURLConnection) new URL(SHCDoubleEncrypt.cloudUrl(url)).openConnection();
			uc.setConnectTimeout(10 * 1000);
			// Request properties must be set before connect(); HttpURLConnection rejects them once
			// connected.
			if (authorization != null) {
				uc.setRequestProperty("Authorization", authorization);
			}
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setRequestMethod("POST");
			uc.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			uc.connect();

			DataOutputStream out = new DataOutputStream(uc.getOutputStream());
			// The body is encoded as UTF-8 to match the charset named in Content-Type.
			out.write(body.getBytes("UTF-8"));
			out.flush();
			out.close();

			// Reading the code waits for the server's answer to the body written above; the log
			// line includes the full URL.
			int responseCode = uc.getResponseCode();
			if (responseCode != 200) {
				log.debug("Requested Url : " + url + " :: Response code : " + responseCode);
			}
			if (responseCode == 400)
				is = uc.getErrorStream();
			else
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
