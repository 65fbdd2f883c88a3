/*
 * Parses the hint reply into a map: readStatus fills the status keys, and only a successful reply
 * gets a hint list.
 */
package com.renritec.foodcoupons.rest.parser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses search hints: on success the strings of "hints" go to "search_hint_list".
 */
public final class HintResponseParser {

	public static synchronized HashMap<String, Object> parse(String response) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		if (JsonResponseParser.readStatus(jsonResponse, map)) {
			ArrayList<Object> hints = new ArrayList<Object>();
			// A missing or non-array "hints" yields an empty list rather than no key, so a
			// successful map always has the list.
			JSONArray array = jsonResponse.optJSONArray("hints");
			for (int i = 0; array != null && i < array.length(); i++) {
				hints.add(array.getString(i));
			}
			map.put("search_hint_list", hints);
		}
		return map;
	}
}
