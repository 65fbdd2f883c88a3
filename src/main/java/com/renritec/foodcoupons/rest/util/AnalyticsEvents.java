/*
 * Logs Flurry analytics events whose names come from string resources. Each specific logger builds
 * a parameter map keyed by a resource string and passes it to logEventWithParams. That method
 * sends the map as given, or falls back to logEvent when the map is null. logEvent sends the event
 * with an empty map.
 */
package com.renritec.foodcoupons.rest.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.renritec.foodcoupons.R;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public final class AnalyticsEvents {
	
	/**
	 * Log an event without params
	 * @param context
	 * @param eventId
	 */
	public static void logEvent(Context context, int eventId) {
		Resources res = context.getResources();
		HashMap<String, String> params = new HashMap<String, String>();

		// An empty map is sent rather than null, so every event goes through the same Flurry
		// overload.
		FlurryAgent.logEvent(res.getString(eventId), params);

	}

	/**
	 * Log an event with params 
	 * @param context
	 * @param eventId
	 * @param params
	 */
	public static void logEventWithParams(Context context, int eventId, HashMap<String, String>params) {
		Resources res = context.getResources();

		// A null map does not skip the event. It is still logged through logEvent, with no
		// parameters.
		if ( params != null ) {
			FlurryAgent.logEvent(res.getString(eventId), params);
		}
		else {
			logEvent( context, eventId);
		}
	}
	
	public static void logSearchClicked(Context context, String category) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The parameter key is the same resource string as the event name, so the category becomes
		// that key's value.
		params.put(context.getResources().getString(R.string.analytics_event_search_clicked), category);
		logEventWithParams(context, R.string.analytics_event_search_clicked, params);
	}
	
	public static void logShareItem(Context context, String item, String provider) {
		HashMap<String, String> params = new HashMap<String, String>();
		// When either value is null or empty, no map is sent and no event is logged.
		if (!TextUtils.isEmpty(item) && !TextUtils.isEmpty(provider)) {
			params.put(context.getResources().getString(R.string.analytics_share_item), item);
			params.put(context.getResources().getString(R.string.analytics_provider_name), provider);
			logEventWithParams(context, R.string.analytics_event_share_item_and_provider, params);
		}	
	}
	
	public static void logSearchItemClicked(Context context, String item) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(context.getResources().getString(R.string.analytics_event_search_item_clicked), item);
		logEventWithParams(context, R.string.analytics_event_search_item_clicked, params);	
	}
	
	public static void logCategoryView (Context context, String category) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(context.getResources().getString(R.string.analytics_event_non_default_category_view), category);
		logEventWithParams(context, R.string.analytics_event_non_default_category_view, params);	
	}
	
	
	
}
