/*
 * Sends one HTTP request to a URL that first passes through SHCDoubleEncrypt.cloudUrl, and returns
 * the response body as a string. The short overload fixes the method to POST. The long one
 * optionally sets a connect timeout, a JSON content type, an Authorization header built from
 * Constants.FINAL_IDENTIFIER and the given token, and gzip acceptance. It then connects, writes
 * params as Gson JSON when they are not null, and reads either the error stream or the normal
 * stream depending on the status code. The stream is closed in finally.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.SHCDoubleEncrypt;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallRestAPIService {
	private static final String TAG = "CallRestAPIService";	
	private final Logger log = LoggerFactory.getLogger(CallRestAPIService.class);
	public String callWebService(String urlValue, Map<Object, Object> params, String authValue, int connectionTimeout, boolean isPageLoad)	throws Exception {
		// Same call with the method fixed to "POST".
		return callWebService(urlValue, "POST", params, authValue, connectionTimeout, isPageLoad);
	}
	
	public String callWebService(String urlValue, String method, Map<Object, Object> params, String authValue, int connectionTimeout, boolean isPageLoad)	throws Exception {
		
		InputStream is = null;
		try {
			

			// urlValue is replaced by the cloudUrl result, so both the https test and the debug
			// log below use the rewritten URL.
			urlValue = SHCDoubleEncrypt.cloudUrl(urlValue);
			URL url = new URL(urlValue);
			HttpURLConnection uc;
			// The scheme test is case-sensitive.
			if (urlValue.startsWith("https"))
				uc = (HttpsURLConnection) url.openConnection();
			else
				uc = (HttpURLConnection) url.openConnection();

			// A value of 0 is passed through, which HttpURLConnection treats as no connect
			// timeout, while a negative value keeps the default. Only the connect timeout is set
			// here, not the read timeout.
			if (connectionTimeout >= 0)
			{
				uc.setConnectTimeout(connectionTimeout);
			}
			uc.setDoInput(true);

			uc.setRequestMethod(method);
			if (method.equalsIgnoreCase("POST")) {
				uc.setDoOutput(true);
				uc.setRequestProperty("Content-Type",
						"application/json; charset=UTF-8");
			}
			if (authValue != null) {
				uc.setRequestProperty("Authorization",
						"Android#" + Constants.FINAL_IDENTIFIER + "#"
								+ authValue);
			}
			if (isPageLoad) {
				
				uc.setRequestProperty("Accept-Encoding", "gzip");
			}
			uc.connect();

			if (params != null) {
				DataOutputStream localDataOutputStream = new DataOutputStream(
						uc.getOutputStream());
				// getBytes() with no charset uses the platform default, which on Android is UTF-8
				// and so matches the declared content type.
				localDataOutputStream.write(new Gson().toJson(params).getBytes());
				localDataOutputStream.flush();
				localDataOutputStream.close();
			}
			int responseCode = uc.getResponseCode();
			if (responseCode != 200) {
				
				log.debug( " Requested Url : " + urlValue + " :: Response code : " + responseCode);
			}
			// Only 400 and 500 read the error stream. For any other code of 400 or above,
			// getInputStream throws an IOException that reaches the caller.
			if (responseCode == 400 || responseCode == 500)
				is = uc.getErrorStream();
			else
				is = uc.getInputStream();

			StringBuilder jsonString = new StringBuilder();
			jsonString.append(Utilities.readInputStream(is));

			uc.disconnect();

			return jsonString.toString();
		} finally {
			// Closing here also runs when reading fails after the stream was obtained.
			if (is != null)
				is.close();
		}
	}
}
