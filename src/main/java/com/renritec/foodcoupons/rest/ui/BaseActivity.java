package com.renritec.foodcoupons.rest.ui;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the splash and home screens.
 */
public class BaseActivity extends SherlockFragmentActivity {
}
