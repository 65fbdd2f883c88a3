package com.renritec.foodcoupons.rest;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test support: takes the place of Robolectric's ShadowTabHost, which keeps the tab specs to
 * itself and never puts the indicators into the TabWidget. With this shadow the framework's own
 * TabHost runs, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
