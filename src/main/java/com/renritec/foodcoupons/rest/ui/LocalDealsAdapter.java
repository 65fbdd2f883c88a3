/*
 * Binds local-deals list rows from a cursor. getView inflates a row, or reuses one, that carries a
 * LocalDealsViewHolder, records the row position and passes on to the superclass. bindView then
 * positions the cursor from that recorded position, fills the holder, loads the deal image and
 * sets up a map button. The constructor creates the containing fragment's bitmapManager, so the
 * fragment and this adapter share one image loader. Image sizes are fixed once at construction.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.util.BitmapManager;
import com.renritec.foodcoupons.rest.util.DeviceUtils;

final class LocalDealsAdapter extends DealsCursorAdapter {
	final LocalDealsFragment fragment;	// Reference to the containing fragment.
	private Activity activity;
	/**
	 * Passed to every view holder as the selected row; stays -1 until setSelection is called.
	 */
	private int selection = -1;
	private int position;
	private int imageWidth, imageHeight;
	/**
	 * Kept so bindView can repeat the constructor's large-screen-or-density test.
	 */
	private float density;

	public LocalDealsAdapter(LocalDealsFragment _fragment, Context context, Cursor c, int flags) {
		super(context, c, flags);
		fragment = _fragment;
		this.activity = (Activity) context;
		fragment.bitmapManager = new BitmapManager(fragment.getActivity());
		fragment.bitmapManager.setPlaceholder(BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_background_trans));
		imageWidth = context.getResources().getInteger(R.integer.image_width);
		imageHeight = context.getResources().getInteger(R.integer.image_height);
		DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
		density = metrics.density;
		// On a large screen, or at a density above 1.5, the big sizes replace the base ones and
		// are converted from dip to pixels, so a big width of 100 at density 2.0 gives 200. A
		// density of exactly 1.5 does not qualify, and the base sizes are used as read.
		if (DeviceUtils.isLargeScreen(fragment.getResources()) || density > 1.5f) {
			imageWidth = context.getResources().getInteger(R.integer.image_width_big);
			imageHeight = context.getResources().getInteger(R.integer.image_height_big);
			imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageHeight, metrics);
			imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageWidth, metrics);
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// bindView reads this field instead of taking a position argument, so it depends on
		// getView having run for the same row first.
		this.position = position;
		View v = null;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.row_for_local_deals, null);
			// Only newly inflated rows get a holder; a reused view keeps the holder it was given
			// when first inflated.
			v.setTag(new LocalDealsViewHolder(v));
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
	public final String getSectionTitle(Object obj) {
		return (String) obj;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		if (view != null) {
			// The cursor goes to the index that getSectionForPosition maps the recorded position
			// to, not to the position itself.
			cursor.moveToPosition(getSectionForPosition(position));
			LocalDealsViewHolder productViewHolder = (LocalDealsViewHolder)view.getTag();
			productViewHolder.setPositions(position, selection);
			productViewHolder.bind(cursor, view);
			productViewHolder.logoView.setVisibility(View.VISIBLE);
			if (DeviceUtils.isLargeScreen(fragment.getResources()) || density > 1.5f) {
				productViewHolder.logoView.getLayoutParams().height = imageHeight;
				productViewHolder.logoView.getLayoutParams().width = imageWidth;
			}
			String imageUrl = cursor.getString(11);
			fragment.bitmapManager.display(imageUrl, productViewHolder.logoView, imageWidth, imageHeight);
			// Captured as finals so the click listener keeps this row's values after the cursor
			// moves on.
			final String latitude = cursor.getString(16);
			final String longitude = cursor.getString(17);
			final String storeName = cursor.getString(2);
			productViewHolder.mapView.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View v) {
					String uriBegin = "geo:" + latitude + "," + longitude;
					// With latitude 40.7, longitude -74.0 and store Cafe, the URI becomes
					// geo:40.7,-74.0?q=40.7%2C-74.0(Cafe)&z=16, because Uri.encode escapes the
					// comma and spaces but leaves parentheses unchanged.
					String query = latitude + "," + longitude + "(" + storeName + ")";
					String encodedQuery = Uri.encode(query);
					String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
					Uri uri = Uri.parse(uriString);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
					fragment.startActivity(mapIntent);
				}
			});
		}

	}

	public final void setSelection(int position) {
		this.selection = position;
	}
}
