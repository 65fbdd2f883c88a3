/*
 * Hands every link the WebView would follow to the fragment instead of loading it inline.
 */
package com.renritec.foodcoupons.rest.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the links of a deal's description in the browser.
 */
final class DealsDetailWebViewClient extends WebViewClient {

	private final DealsDetailFragment fragment;

	DealsDetailWebViewClient(DealsDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		fragment.showWebBrowser(url);
		// true tells the WebView not to load the URL itself.
		return true;
	}
}
