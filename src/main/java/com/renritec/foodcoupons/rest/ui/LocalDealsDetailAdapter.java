/*
 * Binds local-deal detail rows in the same way as the local-deals adapter, with three differences:
 * it owns its own BitmapManager instead of sharing the fragment's, it starts with no cursor, and
 * each row gets only the holder binding and a logo image. getView records the position and
 * supplies a row holding a LocalDealsDetailViewHolder. bindView then moves the cursor using that
 * recorded position and sizes and loads the logo.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.util.BitmapManager;
import com.renritec.foodcoupons.rest.util.DeviceUtils;

final class LocalDealsDetailAdapter extends DealsCursorAdapter {
	final LocalDealsDetailFragment fragment;	// Reference to the containing fragment.
	private Activity activity;
	private BitmapManager bmManager;
	private int selection = -1;
	private int position;
	private int imageWidth, imageHeight;
	private float density;

	public LocalDealsDetailAdapter(LocalDealsDetailFragment _fragment, Context context, int flags) {
		// Constructed with a null cursor, so bindView can only work once a cursor has been
		// supplied to the adapter.
		super(context, null, flags);
		fragment = _fragment;
		this.activity = (Activity) context;
		bmManager = new BitmapManager(fragment.getActivity());
		bmManager.setPlaceholder(BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_background_trans));
		imageWidth = context.getResources().getInteger(R.integer.image_width);
		imageHeight = context.getResources().getInteger(R.integer.image_height);
		DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
		density = metrics.density;
		// The big sizes are converted from dip to pixels only on large screens or above density
		// 1.5, so a big height of 80 at density 3.0 becomes 240 pixels.
		if (DeviceUtils.isLargeScreen(fragment.getResources()) || density > 1.5f) {
			imageWidth = context.getResources().getInteger(R.integer.image_width_big);
			imageHeight = context.getResources().getInteger(R.integer.image_height_big);
			imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageHeight, metrics);
			imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageWidth, metrics);
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Stored for bindView, which picks the cursor row from this field rather than from its own
		// arguments.
		this.position = position;
		View v = null;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.row_for_local_deals_detail, null);
			v.setTag(new LocalDealsDetailViewHolder(v));
		}
		else {
			v = convertView;
		}
		return super.getView(position, v, parent);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Not used
		return null;
	}

	@Override
	public final String getSectionTitle(Object item) {
		// Returns an empty title for every item, whatever its type.
		return "";
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		if (view != null) {
			cursor.moveToPosition(getSectionForPosition(position));
			LocalDealsDetailViewHolder productViewHolder = (LocalDealsDetailViewHolder)view.getTag();
			productViewHolder.setPositions(position, selection);
			productViewHolder.bind(cursor, view);
			// Column 8 is read as the image URL here, whereas the local-deals adapter reads column
			// 11 for the same purpose.
			String imageUrl = cursor.getString(8);
			if (DeviceUtils.isLargeScreen(fragment.getResources()) || density > 1.5f) {
				productViewHolder.logoView.getLayoutParams().height = imageHeight;
				productViewHolder.logoView.getLayoutParams().width = imageWidth;
			}
			bmManager.display(imageUrl, productViewHolder.logoView, imageWidth, imageHeight);
		}
	}

	public final void setSelection(int position) {
		this.selection = position;
	}
}
