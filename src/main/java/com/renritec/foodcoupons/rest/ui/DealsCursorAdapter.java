/*
 * Abstract cursor adapter for local deal lists: subclasses give section titles, and sections are
 * the cursor rows themselves.
 */
package com.renritec.foodcoupons.rest.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

/**
 * Base of the local deal list adapters. List rows map one to one to cursor rows.
 */
abstract class DealsCursorAdapter extends CursorAdapter {

	DealsCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	public abstract String getSectionTitle(Object item);

	/**
	 * The cursor row shown at this list row.
	 */
	public int getSectionForPosition(int position) {
		// Identity mapping: list row 3 is section 3.
		return position;
	}
}
