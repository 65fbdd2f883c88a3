/*
 * Rebuilds a shared rule list from a response whose "rule" object holds two groups, "combination"
 * and "Individual", each with an "item" array. Combination entries become SearchResult objects
 * flagged as combinations with any number of categories. Individual entries become non-combination
 * results with exactly one category, taken from the entry's own name and cid. Both kinds may carry
 * integer ids and start/end ranges. The returned map only reports "Success" or "Failure" under
 * response_status.
 */
package com.renritec.foodcoupons.rest.parser;

import java.util.HashMap;

import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.d.DealEntry;
import com.renritec.foodcoupons.rest.d.OfferEntry;
import com.renritec.foodcoupons.rest.d.SearchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads coupon rules into the shared CategoryIndexes.couponRules list instead of returning them.
 */
public final class CouponRuleParser {

	/**
	 * Synchronized on the class, so concurrent calls cannot interleave their clear and add steps
	 * on the shared list.
	 */
	public static synchronized HashMap<String, Object> parseCouponRules(
			String response) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The list is emptied before any parsing. A response without rule therefore leaves it
		// empty, and a JSONException partway through leaves it holding only the rules added before
		// the failure.
		CategoryIndexes.couponRules.clear();
		JSONObject jsonResponse = new JSONObject(response);
		if (!jsonResponse.has("rule")) {
			map.put("response_status", "Failure");
			return map;
		}
		// rule and combination are parsed again from their text. A rule lacking combination,
		// Individual or their item arrays throws JSONException instead of returning Failure.
		JSONObject array = new JSONObject(jsonResponse.getString("rule"));
		array = new JSONObject(array.getString("combination"));
		JSONArray ruleArray = new JSONArray(new JSONTokener(
				array.getString("item")));

		// Success is recorded before the items are read. If a later step throws, the map is never
		// returned, so callers see the exception and not this status.
		map.put("response_status", "Success");

		SearchResult result;
		JSONObject object = null;
		int intIndex = 0;
		int size = ruleArray.length();
		for (int index = 0; index < size; index++) {
			result = new SearchResult();
			object = ruleArray.getJSONObject(index);
			if (object.has("category")) {
				result.isCombination = true;
				JSONArray jsonArray = new JSONArray(new JSONTokener(
						object.getString("category")));
				intIndex = jsonArray.length();
				result.categories = new DealEntry[intIndex];
				for (int i = 0; i < intIndex; i++) {
					result.categories[i] = new DealEntry();
					JSONObject categoryObject = jsonArray.getJSONObject(i);
					if (categoryObject.has("name"))
						result.categories[i].name = categoryObject.getString("name");
					if (categoryObject.has("cid"))
						result.categories[i].cid = categoryObject.getString("cid");
				}
			}

			if (object.has("id")) {
				JSONArray jsonArray = new JSONArray(new JSONTokener(
						object.getString("id")));
				intIndex = jsonArray.length();
				result.ids = new int[intIndex];
				for (int i = 0; i < intIndex; i++) {
					// Each id must be readable as an int, or getInt throws JSONException; ids
					// [4,7] give the array {4,7}.
					result.ids[i] = jsonArray.getInt(i);
				}
			}

			if (object.has("range")) {
				JSONArray jsonArray = new JSONArray(new JSONTokener(
						object.getString("range")));
				JSONObject rangeObject = null;
				intIndex = jsonArray.length();
				result.ranges = new OfferEntry[intIndex];
				for (int i = 0; i < intIndex; i++) {
					result.ranges[i] = new OfferEntry();
					rangeObject = jsonArray.getJSONObject(i);
					if (rangeObject.has("start")) {
						result.ranges[i].start = rangeObject.getString("start");
					}
					if (rangeObject.has("end")) {
						result.ranges[i].end = rangeObject.getString("end");
					}
				}
			}
			CategoryIndexes.couponRules.add(result);
		}
		// The rule object is parsed again from the top-level response to reach the Individual
		// group, because array was overwritten while walking down to combination.
		array = new JSONObject(jsonResponse.getString("rule"));
		array = new JSONObject(array.getString("Individual"));
		ruleArray = new JSONArray(new JSONTokener(array.getString("item")));
		size = ruleArray.length();
		for (int index = 0; index < size; index++) {
			result = new SearchResult();
			result.categories = new DealEntry[1];
			result.categories[0] = new DealEntry();
			result.isCombination = false;
			object = ruleArray.getJSONObject(index);
			if (object.has("name"))
				result.categories[0].name = object.getString("name");
			if (object.has("cid"))
				result.categories[0].cid = object.getString("cid");

			if (object.has("id")) {
				JSONArray jsonArray = new JSONArray(new JSONTokener(
						object.getString("id")));
				intIndex = jsonArray.length();
				result.ids = new int[intIndex];
				for (int i = 0; i < intIndex; i++) {
					result.ids[i] = jsonArray.getInt(i);
				}
			}

			if (object.has("range")) {
				JSONArray jsonArray = new JSONArray(new JSONTokener(
						object.getString("range")));
				JSONObject rangeObject = null;
				intIndex = jsonArray.length();
				result.ranges = new OfferEntry[intIndex];
				for (int i = 0; i < intIndex; i++) {
					result.ranges[i] = new OfferEntry();
					rangeObject = jsonArray.getJSONObject(i);
					if (rangeObject.has("start"))
						result.ranges[i].start = rangeObject.getString("start");
					if (rangeObject.has("end"))
						result.ranges[i].end = rangeObject.getString("end");
				}
			}
			// Every individual rule is added, with or without ranges, as the combination rules are.
			CategoryIndexes.couponRules.add(result);
		}

		return map;
	}
}
