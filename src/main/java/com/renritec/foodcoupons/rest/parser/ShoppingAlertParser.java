/*
 * Parses status-coded JSON responses about shopping alerts into a HashMap keyed by
 * response_status, with error_code and error_msg on failure. parseStatus reports only the outcome.
 * parseShoppingAlerts also turns the "Alert" array into ShoppingAlert objects listed under
 * shopping_alert_list. Status "200" succeeds unless an error object appears without alerts, "500"
 * always fails, and any other status leaves response_status unset.
 */
package com.renritec.foodcoupons.rest.parser;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import com.renritec.foodcoupons.rest.d.ShoppingAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ShoppingAlertParser {

	public static synchronized HashMap<String, Object> parseStatus(String response)
			throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		String status = jsonResponse.getString("status");
		JSONObject array;
		if (status.equals("200")) {
			// Here any error object turns a 200 into a failure. parseShoppingAlerts behaves
			// differently and ignores the error when an Alert array is present.
			if (jsonResponse.has("error")) {
				map.put("response_status", "Failure");
				array = jsonResponse.getJSONObject("error");

				if (array.has("code"))
					map.put("error_code", array.getString("code"));
				// When both keys exist, message wins over msg.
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

	public static synchronized HashMap<String, Object> parseShoppingAlerts(
			String response) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Bundle bundle = new Bundle();
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		JSONObject array;
		String status = jsonResponse.getString("status");
		if (status.equals("200")) {
			// Only an error object with no Alert array ends the call early. That return skips both
			// shopping_alert_list and the bundle key.
			if (!jsonResponse.has("Alert")) {
				if (jsonResponse.has("error")) {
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
			// The Alert text is parsed again as an array. An empty array still yields Success,
			// with an empty shopping_alert_list.
			JSONArray jsonArray = new JSONArray(new JSONTokener(
					jsonResponse.getString("Alert")));
			ShoppingAlert alert = null;
			ArrayList<ShoppingAlert> alertList = new ArrayList<ShoppingAlert>();
			JSONObject object;
			for (int index = 0, size = jsonArray.length(); index < size; index++) {
				object = jsonArray.getJSONObject(index);
				alert = new ShoppingAlert();
				if (object.has("alertId"))
					alert.alertId = object.getString("alertId");
				if (object.has("keyword"))
					alert.keyword = object.getString("keyword");
				// The isNull checks on category, upc and manuPartNumber leave those fields at
				// their defaults when the server sends JSON null. The other fields are read
				// whenever their key exists.
				if (object.has("category") && !object.isNull("category"))
					alert.category = object.getString("category");
				if (object.has("price"))
					alert.price = object.getString("price");
				if (object.has("emailOnStatus"))
					alert.emailOnStatus = object.getString("emailOnStatus");
				if (object.has("pushOnStatus"))
					alert.pushOnStatus = object.getString("pushOnStatus");
				if (object.has("alertType"))
					alert.alertType = object.getString("alertType");
				if (object.has("alertCreateDate"))
					alert.alertCreateDate = object
							.getString("alertCreateDate");
				if (object.has("imageURL"))
					alert.imageURL = object.getString("imageURL");
				if (object.has("localDealsOnStatus"))
					alert.localDealsOnStatus = object
							.getString("localDealsOnStatus");
				if (object.has("upc") && !object.isNull("upc"))
					alert.upc = object.getString("upc");
				if (object.has("manuPartNumber")
						&& !object.isNull("manuPartNumber"))
					alert.manuPartNumber = object.getString("manuPartNumber");

				alertList.add(alert);
			}
			// The list is only put on a 200 success, so callers on a 500 find no
			// shopping_alert_list key.
			map.put("shopping_alert_list", alertList);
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
		map.put("shopping_alert_list_bundle", bundle);
		return map;
	}
}
