/*
 * Cursor adapter for the alert category rows: each row view carries a CategoryViewHolder that
 * binds the cursor row, and the background marks the row whose cursor position equals
 * selectedPosition.
 */
package com.renritec.foodcoupons.rest.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.d.CategoryViewHolder;

/**
 * Binds the shopping alert categories (CategoryTable rows) and marks the selected one.
 */
final class AlertCategoryAdapter extends CursorAdapter {
	private int selectedPosition;

	public AlertCategoryAdapter(ShoppingAlertCategoryFragment fragment, Context context, int selectedPosition) {
		// Starts without a cursor; flags 0 registers no content observer of its own.
		super(context, null, 0);
		this.selectedPosition = selectedPosition;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.row_alert_category, parent, false);
		view.setTag(new CategoryViewHolder(view));
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((CategoryViewHolder) view.getTag()).bind(cursor);
		// Set on every bind, since a recycled view would otherwise keep the selected color.
		view.setBackgroundResource((cursor.getPosition() == selectedPosition)
				? R.color.alert_category_selected : android.R.color.transparent);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		// Rebinds the visible rows so the old row loses the mark and the new one gains it.
		notifyDataSetChanged();
	}
}
