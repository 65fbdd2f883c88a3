/*
 * Drives the offers list of the product detail screen, with three row kinds chosen by column 32.
 * newView inflates the layout and holder for the row's kind and stores the holder in the view tag.
 * bindView dispatches on that holder's class, passes the holder its position and the marked index,
 * and loads the kind's image column through the adapter's own BitmapManager. markClicked only
 * stores the index, and rows pick it up as they rebind.
 */
package com.renritec.foodcoupons.rest.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.d.RetailerViewHolder;
import com.renritec.foodcoupons.rest.data.provider.LocalOffersTable;
import com.renritec.foodcoupons.rest.util.BitmapManager;

/**
 * Adapter for the offers of the product detail screen. OFFERS_PRIORITY (column 32) picks the row
 * kind: "a" deal offers, "b" online sellers, "z" local stores, each with its own row layout and
 * holder, and each row's image is loaded through one BitmapManager.
 */
final class OffersAdapter extends CursorAdapter {
	/**
	 * Created per adapter with its own placeholder, so its cache lives as long as this adapter.
	 */
	private BitmapManager bmManager;
	/**
	 * -1 means no row is marked until markClicked is called.
	 */
	private int selection = -1;
	/**
	 * Offer-list specific sizes, separate from the history and search row sizes.
	 */
	private int imageWidth, imageHeight;

	public OffersAdapter(ProductDetailFragment fragment, Context context, int flags) {
		super(context, null, flags);
		bmManager = new BitmapManager(context);
		bmManager.setPlaceholder(BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_background_trans));
		imageWidth = context.getResources().getInteger(R.integer.image_width_offerlist);
		imageHeight = context.getResources().getInteger(R.integer.image_height_offerlist);
	}

	/**
	 * Must match the range rowKind returns (0 to 2), so the list only recycles a view into a row
	 * of the same kind.
	 */
	@Override
	public final int getViewTypeCount() {
		return 3;
	}

	@Override
	public final int getItemViewType(int position) {
		// getItem returns the cursor moved to that position, so rowKind reads that row's column
		// 32.
		return rowKind((Cursor) getItem(position));
	}

	/**
	 * 0 for "a", 1 for "b", 2 for "z" (any case), as onListItemClick tells the rows apart.
	 */
	private static int rowKind(Cursor cursor) {
		// Compares with equals, so only exact lowercase "a" and "b" match; any other value,
		// including null, falls through to 2.
		String priority = cursor.getString(32);
		if ("a".equals(priority)) {
			return 0;
		}
		return "b".equals(priority) ? 1 : 2;
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v;
		// The holder travels in the view tag; bindView reads it back from there.
		switch (rowKind(cursor)) {
			case 0:
				v = inflater.inflate(R.layout.row_offer_deal, parent, false);
				v.setTag(new ProductViewHolder(v));
				break;
			case 1:
				v = inflater.inflate(R.layout.row_offer_retailer, parent, false);
				v.setTag(new RetailerViewHolder(v));
				break;
			default:
				v = inflater.inflate(R.layout.row_offer_store, parent, false);
				v.setTag(new ProductInfoViewHolder(v));
				break;
		}
		return v;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		int position = cursor.getPosition();
		Object tag = view.getTag();
		// Dispatch uses the holder class that newView stored, which follows the same rowKind
		// mapping, so each row gets the binding for its kind.
		if (tag instanceof ProductViewHolder) {
			ProductViewHolder holder = (ProductViewHolder) tag;
			// The holder receives both its own position and the marked one, so it can compare
			// them.
			holder.setPositions(position, selection);
			holder.bind(cursor, view);
			bmManager.display(cursor.getString(cursor.getColumnIndex(LocalOffersTable.ICON_URL)), holder.logoView,
					imageWidth, imageHeight);
		} else if (tag instanceof RetailerViewHolder) {
			RetailerViewHolder holder = (RetailerViewHolder) tag;
			holder.setPositions(position, selection);
			holder.bind(cursor, view);
			// Only retailer rows show a seller name, and it is set after holder.bind.
			holder.vendorView.setText(cursor.getString(cursor.getColumnIndex(LocalOffersTable.SELLER_NAME)));
			bmManager.display(cursor.getString(cursor.getColumnIndex(LocalOffersTable.SELLER_LOGO)), holder.logoView,
					imageWidth, imageHeight);
		} else {
			ProductInfoViewHolder holder = (ProductInfoViewHolder) tag;
			holder.setPositions(position, selection);
			holder.bind(cursor, view);
			bmManager.display(cursor.getString(cursor.getColumnIndex(LocalOffersTable.STORE_ICON)), holder.logoView,
					imageWidth, imageHeight);
		}
	}

	/**
	 * Marks the tapped row; the index is passed to each holder on its next bind.
	 */
	public final void markClicked(int position) {
		// No notifyDataSetChanged here, so rows already on screen keep their old mark until they
		// rebind.
		this.selection = position;
	}
}
