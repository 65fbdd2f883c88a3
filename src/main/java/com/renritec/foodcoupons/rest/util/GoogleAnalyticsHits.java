/*
 * Sends Google Analytics event hits through the shared app tracker returned by
 * MainApplication.getTracker. Every hit uses the same resource string for both category and
 * action, and some hits add a label carrying the detail. Each call reads the static
 * MainApplication.instance, so MainApplication.onCreate must have run first.
 */
package com.renritec.foodcoupons.rest.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.renritec.foodcoupons.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class GoogleAnalyticsHits {

	/**
	 * The context is cast to Activity, so passing any other kind of Context throws
	 * ClassCastException.
	 */
	public static void reportActivityStart(Context context) {
		GoogleAnalytics.getInstance(context).reportActivityStart((Activity)context);
	}

	/**
	 * Send an analytics event whose category and action are the given string
	 * resource.
	 */
	@SuppressWarnings("deprecation")
	public static void sendEventFromResource(Context context, int analyticEventId) {
		Resources res = context.getResources();
		// The resolved string becomes both the category and the action in sendEvent.
		String category = res.getString(analyticEventId);
		GoogleAnalyticsHits.sendEvent(category);
	}

	/**
	 * Sends an event whose action repeats the category, with no label.
	 */
	@SuppressWarnings("deprecation")
	public static void sendEvent(String category) {
		// The first call for APP_TRACKER creates the tracker, and later calls reuse the cached
		// one.
		Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(category).build());

	}

	/**
	 * This hit has no label, so only the fixed category and action are recorded.
	 */
	public static void sendLocalDealClicked(Context context) {
		Resources resources = context.getResources();
		Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(resources.getString(R.string.analytics_event_local_deal_clicked))
				.setAction(resources.getString(R.string.analytics_event_local_deal_clicked)).build());
	}

	public static void sendSearchClicked(Context context, String category) {
		Resources resources = context.getResources();
		Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);

		// The search category is sent as the label, so one event name covers all categories.
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(resources.getString(R.string.analytics_event_search_clicked))
				.setAction(resources.getString(R.string.analytics_event_search_clicked)).setLabel(category).build());
	}

	public static void sendShareItem(Context context, String itemShared, String itemSource) {
		// When either value is null or empty, nothing is sent.
		if (!TextUtils.isEmpty(itemShared) && !TextUtils.isEmpty(itemSource)) {
			Resources res = context.getResources();
			// The four parts are joined with " : ". For example, with itemShared "Milk" and
			// itemSource "Email", the label is the share-item string, then "Milk", then the
			// provider-name string, then "Email".
			String label = new StringBuilder().append(res.getString(R.string.analytics_share_item)).append(" : ")
					.append(itemShared).append(" : ").append(res.getString(R.string.analytics_provider_name))
					.append(" : ").append(itemSource).toString();
			Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);

			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(res.getString(R.string.analytics_event_share_item_and_provider))
					.setAction(res.getString(R.string.analytics_event_share_item_and_provider)).setLabel(label).build());
		}
	}

	public static void sendSearchItemClicked(Context context, String item) {
		Resources res = context.getResources();
		Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(res.getString(R.string.analytics_event_search_item_clicked))
				.setAction(res.getString(R.string.analytics_event_search_item_clicked)).setLabel(item).build());
	}

	/**
	 * The caller's label is sent exactly as given.
	 */
	public static void sendDealAlertClicked(Context context, String label) {
		Resources res = context.getResources();
		Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(res.getString(R.string.analytics_event_deal_alert_clicked))
				.setAction(res.getString(R.string.analytics_event_deal_alert_clicked)).setLabel(label).build());
	}

	public static void sendExpressPreferencesClicked(Context context) {
		Resources resources = context.getResources();
		Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(resources.getString(R.string.analytics_event_express_prefrences_clicked))
				.setAction(resources.getString(R.string.analytics_event_express_prefrences_clicked)).build());
	}

	/**
	 * This hit has no label, so only the fixed category and action are recorded.
	 */
	public static void sendRegisterNewUser(Context context) {
		Resources resources = context.getResources();
		Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(resources.getString(R.string.analytics_event_register_new_user))
				.setAction(resources.getString(R.string.analytics_event_register_new_user)).build());
	}

	/**
	 * The category name goes into the label.
	 */
	public static void sendCategoryView(Context context, String category) {
		Resources r = context.getResources();
		Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(r.getString(R.string.analytics_event_non_default_category_view))
				.setAction(r.getString(R.string.analytics_event_non_default_category_view)).setLabel(category).build());
	}

}
