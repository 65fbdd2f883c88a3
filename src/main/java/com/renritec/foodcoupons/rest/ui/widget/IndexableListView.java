/*
 * Adds nothing to ListView; its only constructor takes attributes, so it is built by layout
 * inflation.
 */
package com.renritec.foodcoupons.rest.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The local deal list; its index jump is the fast scroll thumb, switched on for long lists.
 */
public class IndexableListView extends ListView {

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
