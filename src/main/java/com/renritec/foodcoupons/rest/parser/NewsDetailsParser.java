/*
 * Copies the deal fields listed in KEYS from the newsDetails object into a Bundle, after
 * readStatus reports Success.
 */
package com.renritec.foodcoupons.rest.parser;

import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses one deal looked up by newsId. On success the deal's values go into a Bundle stored under
 * "NewsDetails", each under its reply name.
 */
public final class NewsDetailsParser {

	/**
	 * Only these names are copied; any other field of newsDetails is ignored.
	 */
	private static final String[] KEYS = { "brand", "category", "content", "expirationDate", "guid", "link", "manupartnum",
			"newsId", "picture", "pubDate", "salePrice", "shipping", "shortTitle", "title", "upcBarCode", "vendor" };

	/** A success reply without "newsDetails" throws JSONException. */
	public static synchronized HashMap<String, Object> parse(String response) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		if (JsonResponseParser.readStatus(jsonResponse, map)) {
			JSONObject details = jsonResponse.getJSONObject("newsDetails");
			Bundle bundle = new Bundle();
			for (String key : KEYS) {
				// Absent keys are skipped rather than stored as null, so the Bundle's getString
				// returns null for them.
				if (details.has(key))
					bundle.putString(key, details.getString(key));
			}
			map.put("NewsDetails", bundle);
		}
		return map;
	}
}
