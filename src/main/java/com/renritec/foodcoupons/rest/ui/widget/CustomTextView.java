/*
 * Adds nothing to TextView; with only the code constructor, it cannot be inflated from layout XML.
 */
package com.renritec.foodcoupons.rest.ui.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView built in code, for the static message under the local offers. The caller sets the
 * typeface from the asset fonts/DroidSans.ttf.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
	}
}
