/*
 * Parses the local offer reply: after a successful readStatus it converts localOffers with the
 * shared offer mapping and builds one StoreLocation per storeLocation element, storing both typed
 * lists in the map.
 */
package com.renritec.foodcoupons.rest.parser;

import com.renritec.foodcoupons.rest.d.LocalOffer;
import com.renritec.foodcoupons.rest.d.StoreLocation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the stores near the user that carry a product: "localOffers" (one offer per store chain)
 * and "storeLocation" (every store), stored under the same names.
 */
public final class LocalOffersParser {

	public static synchronized HashMap<String, Object> parse(String response) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		if (JsonResponseParser.readStatus(jsonResponse, map)) {
			ArrayList<LocalOffer> offers = new ArrayList<LocalOffer>();
			JSONArray array = jsonResponse.optJSONArray("localOffers");
			for (int i = 0; array != null && i < array.length(); i++) {
				offers.add(JsonResponseParser.offer(array.getJSONObject(i)));
			}
			// Both lists are stored even when empty, so a successful map always has them; a failed
			// one has neither.
			map.put("localOffers", offers);
			ArrayList<StoreLocation> stores = new ArrayList<StoreLocation>();
			array = jsonResponse.optJSONArray("storeLocation");
			for (int i = 0; array != null && i < array.length(); i++) {
				// An element that is not an object throws JSONException and ends the whole parse.
				JSONObject object = array.getJSONObject(i);
				StoreLocation store = new StoreLocation();
				store.storeId = object.optString("storeId", null);
				store.storeName = object.optString("storeName", null);
				store.address = object.optString("address", null);
				store.city = object.optString("city", null);
				store.state = object.optString("state", null);
				store.zipCode = object.optString("zipCode", null);
				store.phone = object.optString("phone", null);
				store.icon = object.optString("icon", null);
				// Coordinates and distance stay strings as sent, the form StoreLocationTable
				// inserts.
				store.lat = object.optString("lat", null);
				store.lon = object.optString("lon", null);
				store.distance = object.optString("distance", null);
				stores.add(store);
			}
			map.put("storeLocation", stores);
		}
		return map;
	}
}
