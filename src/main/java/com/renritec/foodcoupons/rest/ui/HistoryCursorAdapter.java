/*
 * Binds history rows from a cursor and tracks which rows are checked for deletion. For each row,
 * bindView restores the swipe and checkbox state, loads the image through the fragment's shared
 * BitmapManager and decides whether the day header shows by peeking at the previous row. Checkbox
 * taps toggle cursor positions in selectedItems, and getSelectedIdsString later turns those
 * positions into ids for the delete. The constructor calls getListView, so it needs the fragment's
 * list view to exist.
 */
package com.renritec.foodcoupons.rest.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.d.SwipeViewHolder;
import com.renritec.foodcoupons.rest.data.provider.HistoryContract;
import com.renritec.foodcoupons.rest.util.BitmapManager;

import java.util.HashSet;

/**
 * Adapter for the history rows. The first one creates the fragment's bitmapManager, the
 * BitmapManager that loads the row images; each keeps the positions selected for deletion.
 */
final class HistoryCursorAdapter extends CursorAdapter {
	private final HistoryFragment fragment;
	private final int imageWidth, imageHeight;
	/**
	 * Keyed by cursor position, not row id; getSelectedIdsString resolves the positions against
	 * whatever cursor is current when it runs.
	 */
	final HashSet<Integer> selectedItems = new HashSet<Integer>();

	public HistoryCursorAdapter(HistoryFragment _fragment, Context context, Cursor c, int flags) {
		super(context, c, flags);
		fragment = _fragment;
		// A new adapter comes with every load; the image loader and its cache stay.
		if (fragment.bitmapManager == null) {
			fragment.bitmapManager = new BitmapManager(context);
			fragment.bitmapManager.setPlaceholder(BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_background_trans));
		}
		// Read once here and passed to display for every row.
		imageWidth = context.getResources().getInteger(R.integer.image_width);
		imageHeight = context.getResources().getInteger(R.integer.image_height);
		// The rows hold no click listener of their own, so the touches reach the list's swipe
		// detector; a tap arrives here as an item click.
		fragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The "see more" footer sits past the last row.
				if (position < getCount()) {
					fragment.onHistoryItemClick(position);
				}
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.row_history, parent, false);
		view.setTag(new SwipeViewHolder(view));
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Captured before the cursor is moved below, and final so the checkbox listener keeps this
		// row's position.
		final int position = cursor.getPosition();
		SwipeViewHolder holder = (SwipeViewHolder) view.getTag();
		holder.setSwipeStatus(fragment.isSwipeActive());
		holder.bind(cursor, view);
		// The checked state is restored only while swipe mode is on.
		if (fragment.isSwipeActive()) {
			holder.checkBox.setChecked(selectedItems.contains(position));
		}
		// A new listener is set on every bind because recycled row views move between positions.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelection(position);
			}
		});
		// Column 5's string goes to the shared loader at the configured size.
		fragment.bitmapManager.display(cursor.getString(5), holder.logoView, imageWidth, imageHeight);

		// The date heads the first row of each day; the list is sorted by date.
		int dateColumn = cursor.getColumnIndex(HistoryContract.CREATION_DATE);
		String date = fragment.formatDate(cursor.getString(dateColumn));
		String previousDate = null;
		// For the first row, moveToPosition(-1) returns false, so previousDate stays null and the
		// header shows. Example: if rows 3 and 4 format to the same day, row 4's header is hidden.
		if (cursor.moveToPosition(position - 1)) {
			previousDate = fragment.formatDate(cursor.getString(dateColumn));
		}
		// Moves back to this row because the cursor is shared with the adapter, which reads it
		// again after this bind.
		cursor.moveToPosition(position);
		TextView dateView = (TextView) view.findViewById(R.id.TextView_history_date);
		dateView.setText(date);
		// equals(null) is false, so the first row always shows its date.
		dateView.setVisibility(date.equals(previousDate) ? View.GONE : View.VISIBLE);
	}

	public void toggleSelection(int position) {
		// HashSet.remove returns false when the position is absent, so one call either unselects
		// or selects.
		if (!selectedItems.remove(position)) {
			selectedItems.add(position);
		}
	}

	public int getSelectedCount() {
		return selectedItems.size();
	}

	/**
	 * The selected rows' ids as a comma list: the server's HISTORY_ID when signed in (the server
	 * delete), the local _id otherwise.
	 */
	public String getSelectedIdsString() {
		Cursor cursor = getCursor();
		// A stored JANRAIN_LOGIN_ID is what counts as signed in here.
		boolean signedIn = AppPreferences.getPreferences(mContext).getString("JANRAIN_LOGIN_ID", null) != null;
		int idColumn = cursor.getColumnIndex(signedIn ? HistoryContract.HISTORY_ID : HistoryContract._ID);
		StringBuilder ids = new StringBuilder();
		for (Integer position : selectedItems) {
			// Positions past the cursor's end are skipped. The ids follow HashSet iteration order,
			// not row order, and an empty selection gives "".
			if (cursor.moveToPosition(position)) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(cursor.getString(idColumn));
			}
		}
		return ids.toString();
	}
}
