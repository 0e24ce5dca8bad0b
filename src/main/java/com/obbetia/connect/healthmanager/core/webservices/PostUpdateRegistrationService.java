/*
 * Serializes the registration map with Gson and sends it through PostCreateNewUserService.post
 * without an Authorization header, so it shares that method's handling of 400 and other error
 * codes.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

/**
 * Posts the changed registration details as JSON to the given URL
 * (User/PostUpdateRegistrationDetails/) and returns the response body.
 */
public class PostUpdateRegistrationService {

	public String callWebErvice(String url, Map<Object, Object> params) throws IOException {
		return PostCreateNewUserService.post(url, new Gson().toJson(params), null);
	}
}
