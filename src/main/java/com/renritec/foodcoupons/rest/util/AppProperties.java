/*
 * Looks up app-wide string properties that are saved in SharedPreferences as numbered title and
 * value pairs, and falls back to built-in defaults when no value is stored. On every call,
 * getProperty rereads all the pairs and rebuilds both static maps before it answers.
 */
package com.renritec.foodcoupons.rest.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renritec.foodcoupons.R;

import java.util.HashMap;

public final class AppProperties {

	static HashMap<String, String> storedProperties = new HashMap<String, String>();
	static HashMap<String, String> defaultProperties = new HashMap<String, String>();

	/**
	 * Returns the app property stored in the preferences for the key, or its
	 * default value when none is stored.
	 */
	public static String getProperty(String key, Context context) {
		storedProperties.clear();
		SharedPreferences settings = context.getSharedPreferences(
				context.getResources().getString(R.string.preferences_name), Context.MODE_PRIVATE);
		// The pairs are indexed from 0 to count minus 1. For example, a count of 2 reads
		// app_property_title0 with app_property_value0, then app_property_title1 with
		// app_property_value1.
		int size = settings.getInt("app_property_count", 0);
		String title = "";
		String value = "";

		for (int i = 0; i < size; i++) {
			title = settings.getString("app_property_title" + i, null);
			// A slot with no stored title is skipped, and the loop moves on to the next index.
			if (title != null) {
				value = settings.getString("app_property_value" + i, null);
				storedProperties.put(title, value);
			}
		}
		defaultProperties.clear();
		defaultProperties.put("adDealList", "false");
		defaultProperties.put("adLocalList", "false");
		defaultProperties.put("adSearchList", "false");
		defaultProperties.put("adStoreList", "false");
		defaultProperties.put("adCouponList", "false");
		defaultProperties.put("expressPref", "false");
		defaultProperties.put("lateGPS", "false");
		defaultProperties.put("crashlyticsdebug", "false");
		defaultProperties.put("googleMissingUPC", "false");
		defaultProperties.put("FoodBlogURL", "https://www.blog.example");
		defaultProperties.put("splashURL", "");

		// A stored value that is null or empty yields the default. A key that has neither a stored
		// value nor a default yields null.
		return TextUtils.isEmpty(storedProperties.get(key)) ? defaultProperties.get(key) : storedProperties.get(key);
	}
}
