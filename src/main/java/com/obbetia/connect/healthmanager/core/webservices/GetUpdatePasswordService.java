/*
 * Changes a user's password by POSTing a JSON body built by getRequestData, and returns the raw
 * response body. The Authorization header joins Constants.FINAL_IDENTIFIER with the access token.
 * callWebErvice sets a 10-second connect timeout and writes the body after connect. It reads the
 * error stream for a 400 reply and the normal stream otherwise, and closes the stream in finally.
 * getRequestData only assembles the JSON and logs any error instead of throwing.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import android.util.Log;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.SHCDoubleEncrypt;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUpdatePasswordService {

	private static final Logger log = LoggerFactory.getLogger(GetUpdatePasswordService.class);

	public static String callWebErvice(String final_identifier,
			String strUser_Old_Password, String strUser_New_Password,
			String access_token) throws IOException {
		InputStream is = null;
		try {  
			String url = "https://api.healthcloud.example/BHMCWebAPI/User/ChangePassword/";
			URL localURL = new URL(SHCDoubleEncrypt.cloudUrl(url));

			HttpURLConnection uc = (HttpURLConnection) localURL.openConnection();
			// 10 * 1000 ms = 10 seconds for connecting; reading uses the default timeout.
			uc.setConnectTimeout(10 * 1000);
			// Header format is Android#<FINAL_IDENTIFIER>#<token>.
			uc.setRequestProperty("Authorization", "Android#" + Constants.FINAL_IDENTIFIER + "#" + access_token);
			uc.setDoInput(true);
			uc.setDoOutput(true);

			uc.setRequestMethod("POST");
			uc.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			uc.connect();

			DataOutputStream localDataOutputStream = new DataOutputStream(uc.getOutputStream());
			// getBytes() uses the platform default charset, UTF-8 on Android, which matches the
			// declared charset.
			localDataOutputStream.write(getRequestData(final_identifier, strUser_Old_Password, strUser_New_Password).getBytes());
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
			uc.disconnect();

			return jsonString.toString();

		} finally {
			if (is != null)
				is.close();
		}
	}

	/**
	 * Builds an object with versionNum from Constants.APP_VERSION_Nr, currentpassword, newpassword
	 * and SourcePlatform set to "Android", and returns its JSON text.
	 */
	private static String getRequestData(String final_identifier, String oldPwd, String newPwd) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("versionNum", Constants.APP_VERSION_Nr);

			// With org.json, putting a null value removes the key instead of throwing, so a null
			// password is simply left out of the body.
			jsonObj.put("currentpassword", oldPwd);

			jsonObj.put("newpassword", newPwd);
			jsonObj.put("SourcePlatform", "Android");

		} catch (JSONException e) {
			// If a put fails, the error is only logged, and the fields added before it are still
			// returned, so the request can go out with some fields missing.
			log.debug("GetUpdatePasswordService - getRequestData JSON error:" + Log.getStackTraceString(e));
		} catch (Exception e) {
			log.debug("GetUpdatePasswordService - getRequestData error:" + Log.getStackTraceString(e));
		}
		return jsonObj.toString();
	}

}
