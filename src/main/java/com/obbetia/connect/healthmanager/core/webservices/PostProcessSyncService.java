package com.obbetia.connect.healthmanager.core.webservices;

import com.obbetia.connect.healthmanager.core.util.Constants;

import java.io.IOException;

/**
 * Sends one synchronization request (the queued records and the download counters, as JSON) and
 * returns the server's SynchronizationResponse JSON.
 */
public class PostProcessSyncService {

	public String callWebErvice(String requestData, String accessToken, int syncId) throws IOException {
		String url = "https://api.healthcloud.example/BHMCWebAPI/Synchronization/PostProcessSync/?syncId=" + syncId;
		return PostCreateNewUserService.post(url, requestData,
				"Android#" + Constants.FINAL_IDENTIFIER + "#" + accessToken);
	}
}
