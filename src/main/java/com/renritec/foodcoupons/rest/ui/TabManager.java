/*
 * Keeps one fragment per tab and swaps them as the selection changes. addTab registers a TabInfo
 * and detaches any fragment already present under that tag. onTabChanged detaches the outgoing
 * fragment, attaches or lazily creates the incoming one, commits at once, logs an analytics event
 * and recolors the tab titles. tabInfos and currentTab are the shared state, and onTabChanged only
 * finds tabs that were registered through addTab.
 */
package com.renritec.foodcoupons.rest.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.util.GoogleAnalyticsHits;
import com.renritec.foodcoupons.rest.util.ScreenReceiver;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
* Helper that associates fragments with the tabs in a tab host. Each tab
* gets a dummy content view, and the TabManager attaches the fragment of
* the selected tab to the tab content area whenever the selected tab changes.
*/
public final class TabManager implements OnTabChangeListener {
	private final FragmentActivity activity;
	private final TabHost tabHost;
	private final int contentId;
	private final HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();
	TabInfo currentTab;

	public TabManager(FragmentActivity fragmentActivity, TabHost tabHost) {
		this.activity = fragmentActivity;
		this.tabHost = tabHost;
		this.contentId = android.R.id.tabcontent;
		tabHost.setOnTabChangedListener(this);
	}

	public final void addTab(TabHost.TabSpec tabSpec,
			Class<?> clss, int analyticsIndex) {
		tabSpec.setContent(new DummyTabFactory(this.activity));
		String tag = tabSpec.getTag();

		TabInfo tabInfo = new TabInfo(tag, clss, analyticsIndex);
		// A fragment may already exist under this tag, for example after the activity is
		// recreated; detaching it means only the selected tab's fragment is shown.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
		}

		tabInfos.put(tag, tabInfo);
		tabHost.addTab(tabSpec);
	}

	@Override
  public final void onTabChanged(String tabId) {
		TabInfo newTab = tabInfos.get(tabId);
		// Set on every tab change, including a reselection of the current tab.
		ScreenReceiver.navigatingInApp = true;
		if (currentTab != newTab) {
			FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
			if (currentTab != null) {
				if (currentTab.fragment != null) {
					if (currentTab.fragment instanceof SearchDealsFragment) {
						((SearchDealsFragment) currentTab.fragment).onTabDeselected();
					}
					ft.detach(currentTab.fragment);
				}
			}
			if (newTab != null) {
				if (newTab.fragment == null) {
					// Each fragment is created only on its tab's first selection, with null
					// arguments, and is added under the tab tag so addTab can find it later.
					newTab.fragment = Fragment.instantiate(this.activity, newTab.clazz.getName(), newTab.arguments);
					ft.add(contentId, newTab.fragment, newTab.tag);
				} else {
					ft.attach(newTab.fragment);
				}
			}

			currentTab = newTab;
			ft.commitAllowingStateLoss();
			// Runs the commit at once, so the new fragment's view exists when this method returns.
			activity.getSupportFragmentManager().executePendingTransactions();
			
			
			//Analytics
			String eventName = this.activity.getResources().getStringArray(R.array.analytics_tab_clcked)[newTab.analyticsIndex];
			Map<String,String> map = new HashMap<String, String>();
			
			// The event name is the entry of the analytics tab string array at the tab's
			// analyticsIndex, so index 2 gives the third entry. It is sent with an empty parameter
			// map to both trackers.
			FlurryAgent.logEvent(eventName, map);
			GoogleAnalyticsHits.sendEvent(eventName);
		}
		// Runs even when the selected tab did not change.
		updateTabColors();
	}

	/**
	 * Every title first gets the unselected color, then the current tab's title is set to white,
	 * so only that title ends up white. Tabs without a title view are skipped.
	 */
	final void updateTabColors() {
		TextView tv;

		int count = tabHost.getTabWidget().getChildCount();
		for (int i = 0; i < count; i++) { // reset all tabs to the unselected color
			tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title);
			if (tv != null) {
				tv.setTextColor(this.activity.getResources().getColor(R.color.color_tab_text_unselected));
			}
		}

		tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(R.id.title);
		if (tv != null) {
				tv.setTextColor(this.activity.getResources().getColor(android.R.color.white));
		}
	}
}
