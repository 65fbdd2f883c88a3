/*
 * Builds one address line from up to four intent extras, skipping empty ones, and loads a map
 * search for it in a WebView that fills the screen.
 */
package com.renritec.foodcoupons.rest.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The in-app map of a store, used when no app takes the geo: intent: a map search page for the
 * store's address, shown in a WebView.
 */
public class StoreOnMapActivity extends SherlockActivity {

	public static final String EXTRA_ADDRESS = "com.renritec.foodcoupons.extras.ADDRESS";
	public static final String EXTRA_CITY = "com.renritec.foodcoupons.extras.CITY";
	public static final String EXTRA_STATE = "com.renritec.foodcoupons.extras.STATE";
	public static final String EXTRA_ZIP_CODE = "com.renritec.foodcoupons.extras.ZIP_CODE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The address parts are joined with ", " as the store screen shows them.
		StringBuilder address = new StringBuilder();
		// The order is fixed: street, city, state, zip. Example: "12 Main St", null, "TX", "75001"
		// gives "12 Main St, TX, 75001".
		for (String key : new String[] { EXTRA_ADDRESS, EXTRA_CITY, EXTRA_STATE, EXTRA_ZIP_CODE }) {
			String part = getIntent().getStringExtra(key);
			// Null and empty parts are skipped, so no doubled or leading separators appear.
			if (!TextUtils.isEmpty(part)) {
				if (address.length() > 0) {
					address.append(", ");
				}
				address.append(part);
			}
		}
		WebView webView = new WebView(this);
		// The map page needs JavaScript to render.
		webView.getSettings().setJavaScriptEnabled(true);
		// Keeps the map page and its redirects inside this screen.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		// Uri.encode escapes the spaces and commas, so the whole address travels as the single q
		// value.
		webView.loadUrl("https://maps.google.com/maps?q=" + Uri.encode(address.toString()));
	}
}
