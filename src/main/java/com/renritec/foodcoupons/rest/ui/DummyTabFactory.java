/*
 * Supplies TabHost with a fresh, empty View for each tab tag, so the host always has content to
 * attach while the visible content is managed elsewhere.
 */
package com.renritec.foodcoupons.rest.ui;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives every tab an empty content view; TabManager shows the tab's fragment instead.
 */
final class DummyTabFactory implements TabHost.TabContentFactory {
	private final Context context;

	DummyTabFactory(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(context);
	}
}
