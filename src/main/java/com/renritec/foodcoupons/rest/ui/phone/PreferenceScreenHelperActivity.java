package com.renritec.foodcoupons.rest.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.ui.HomeTabActivity;
import com.renritec.foodcoupons.rest.ui.OverlayActivity;
import com.renritec.foodcoupons.rest.util.StartupUtils;

/**
 * The express-preference screen shown once after the splash while the app property "expressPref"
 * is "true". It shows the deal preference choices; once they are saved it records that it was
 * closed and goes on to the overlay, the startup step or home, in that order.
 */
public class PreferenceScreenHelperActivity extends ProductPreferenceActivity {

	public static boolean isPreferenceScreenClosed(Context context) {
		return AppPreferences.getPreferences(context).getBoolean("PREFERENCE_SCREEN_CLOSED", false);
	}

	@Override
	public void onPreferencesSaved() {
		AppPreferences.getPreferences(this).edit().putBoolean("PREFERENCE_SCREEN_CLOSED", true).commit();
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("viewed_overlay_screen", false)) {
			startActivity(new Intent(this, OverlayActivity.class));
			finish();
		} else if (!StartupUtils.isStartupComplete(this)) {
			StartupUtils.performStartup(this);
		} else {
			startActivity(new Intent(this, HomeTabActivity.class));
			finish();
		}
	}
}
