// Stand-in for Google Analytics (Play services analytics SDK, an outside analytics service): a tracker that sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

	Tracker() {
	}

	public void setAppName(String appName) {
	}

	public void setAppVersion(String appVersion) {
	}

	public void setScreenName(String screenName) {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void send(Map<String, String> hit) {
	}
}
