/*
 * Reads the registration reply: readStatus records the status and, on success, the secret id is
 * copied when present.
 */
package com.renritec.foodcoupons.rest.parser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the subscriber registration: on success "secretId" goes to "user_secret_id".
 */
public final class SubscriberResponseParser {

	public static synchronized HashMap<String, Object> parse(String response) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		// A success reply without secretId still yields Success, only without user_secret_id.
		if (JsonResponseParser.readStatus(jsonResponse, map) && jsonResponse.has("secretId")) {
			map.put("user_secret_id", jsonResponse.getString("secretId"));
		}
		return map;
	}
}
