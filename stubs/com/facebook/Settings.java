// Stand-in for the Facebook SDK's com.facebook.Settings (install attribution, an outside service): publishes nothing.
package com.facebook;

import android.content.Context;

public final class Settings {

	private Settings() {
	}

	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
