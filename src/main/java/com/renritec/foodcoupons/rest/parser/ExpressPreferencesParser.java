/*
 * Reads a status-coded JSON response into a HashMap that holds response_status, plus error_code
 * and error_msg on failure. parseStatus only reports the outcome. parseExpressPreferences also
 * copies vendors, categories, emailOn and pushOn from the expprefs object into a Bundle stored
 * under EXPRESSPREFERENCES. Status "200" is a success unless an error object is present, and "500"
 * is always a failure.
 */
package com.renritec.foodcoupons.rest.parser;

import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ExpressPreferencesParser {

	public static synchronized HashMap<String, Object> parseStatus(String response)
			throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		// status is compared as text, so any status other than "200" or "500" returns a map with
		// no response_status key.
		String status = jsonResponse.getString("status");
		JSONObject array;
		if (status.equals("200")) {
			if (jsonResponse.has("error")) {
				map.put("response_status", "Failure");
				array = jsonResponse.getJSONObject("error");

				if (array.has("code"))
					map.put("error_code", array.getString("code"));
				// The message key is preferred; msg is read only when message is absent, so
				// error_msg comes from one key only.
				if (array.has("message"))
					map.put("error_msg", array.getString("message"));
				else if (array.has("msg"))
					map.put("error_msg", array.getString("msg"));
			} else {
				map.put("response_status", "Success");
			}
		} else if (status.equals("500")) {
			map.put("response_status", "Failure");
			array = jsonResponse.getJSONObject("error");

			if (array.has("code"))
				map.put("error_code", array.getString("code"));
			if (array.has("message"))
				map.put("error_msg", array.getString("message"));
			else if (array.has("msg"))
				map.put("error_msg", array.getString("msg"));
		}
		return map;
	}

	public static synchronized HashMap<String, Object> parseExpressPreferences(String response) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Bundle bundle = new Bundle();
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		JSONObject array;
		String status = jsonResponse.getString("status");
		if (status.equals("200"))
		{
			// An error object fails the call only when expprefs is absent, so a response carrying
			// both is treated as a success.
			if(!jsonResponse.has("expprefs"))
			{
				if (jsonResponse.has("error"))
				{
					map.put("response_status", "Failure");
					array = jsonResponse.getJSONObject("error");
					
					if (array.has("code"))
						map.put("error_code", array.getString("code"));
					if (array.has("message"))
						map.put("error_msg", array.getString("message"));
					else if (array.has("msg"))
						map.put("error_msg", array.getString("msg"));
					return map;
				}
			}

			map.put("response_status", "Success");
			JSONObject jsonObject = new JSONObject(new JSONTokener(jsonResponse.getString("expprefs")));
			if(jsonObject.has("vendors")) {
				// The vendor and category lists are trimmed of surrounding whitespace; the two
				// flags are stored unchanged.
				bundle.putString("vendors", jsonObject.getString("vendors").trim());
			}
			if(jsonObject.has("categories")) {
				bundle.putString("categories", jsonObject.getString("categories").trim());
			}
			if(jsonObject.has("emailOn")) {
				bundle.putString("emailOn", jsonObject.getString("emailOn"));
			}			
			if(jsonObject.has("pushOn")) {
				bundle.putString("pushOn", jsonObject.getString("pushOn"));
			}			
		}
		else if (status.equals("500"))
		{
			map.put("response_status", "Failure");
			array = jsonResponse.getJSONObject("error");
			
			if (array.has("code"))
				map.put("error_code", array.getString("code"));
			if (array.has("message"))
				map.put("error_msg", array.getString("message"));
			else if (array.has("msg"))
				map.put("error_msg", array.getString("msg"));
		}
		// The early error return skips this put. On a 500 or any other status the bundle is stored
		// but empty.
		map.put("EXPRESSPREFERENCES", bundle);
		return map;
	}
}
