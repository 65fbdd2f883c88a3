/*
 * Gives any caller holding a Context the app's single private SharedPreferences file.
 */
package com.renritec.foodcoupons.rest.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.renritec.foodcoupons.R;

/**
 * The app's one preferences file, named by R.string.preferences_name.
 */
public final class AppPreferences {

	private AppPreferences() {
	}

	/**
	 * Changing R.string.preferences_name points every caller at a new, empty file.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
	}
}
