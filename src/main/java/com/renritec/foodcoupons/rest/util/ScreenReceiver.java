/*
 * A broadcast receiver that resets the public static navigatingInApp flag on screen-off and
 * ignores every other action.
 */
package com.renritec.foodcoupons.rest.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells whether the user is moving around inside the app: a tab change sets the flag, the screen
 * going off clears it.
 */
public class ScreenReceiver extends BroadcastReceiver {

	public static boolean navigatingInApp = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action leaves the flag as it is.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			navigatingInApp = false;
		}
	}
}
