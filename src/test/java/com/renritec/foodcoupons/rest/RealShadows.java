/*
 * Three empty shadow classes. Each takes Robolectric's shadow slot for its framework class, so
 * that class's own methods run unshadowed.
 */
package com.renritec.foodcoupons.rest;

import android.os.ResultReceiver;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test support: shadows that take the place of Robolectric's own for these classes and implement
 * nothing, so the framework's code runs as on a device. Robolectric's ShadowTabHost keeps the tab
 * specs to itself and never puts the indicators into the TabWidget; its ShadowResultReceiver calls
 * onReceiveResult on the sending (worker) thread instead of posting to the receiver's handler.
 */
public final class RealShadows {

	private RealShadows() {
	}

	/**
	 * TabHost is a ViewGroup, so its shadow extends ShadowViewGroup to keep the shadowing its
	 * parent classes get.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * TabSpec and ResultReceiver extend Object directly, so their shadows need no parent shadow.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ResultReceiver.class)
	public static class RealResultReceiver {
	}
}
