/*
 * Record of one tab: its tag, fragment class and analytics index, plus the fragment once created;
 * arguments are always null.
 */
package com.renritec.foodcoupons.rest.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

final class TabInfo {
	final String tag;
	final Class<?> clazz;
	final Bundle arguments;
	Fragment fragment;
	int analyticsIndex;
	
	TabInfo(String _tag, Class<?> _class, int analyticsIndex) {
		tag = _tag;
		clazz = _class;
		arguments = null;
		this.analyticsIndex = analyticsIndex;
	}
}
