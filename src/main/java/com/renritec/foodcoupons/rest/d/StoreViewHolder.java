/*
 * Fills a store row from a cursor. The name from column 31 goes into both the name and the
 * local-name views, the price from column 34 is formatted, and the store count comes from column
 * 33. Empty name and price values blank their views instead of hiding them. The logo and container
 * views are public, and bind does not set them.
 */
package com.renritec.foodcoupons.rest.d;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.util.DeviceUtils;

public class StoreViewHolder
{
	private int groupPosition;
	private int childPosition;

	public ImageView logoView;

	public TextView nameView;
	public TextView localNameView;

	public FrameLayout containerView;

	private TextView countView;

	private TextView priceView;

	public StoreViewHolder(final View view)
	{
		logoView = (ImageView) view.findViewById(R.id.ImageView_store_logo);
		nameView = (TextView) view.findViewById(R.id.TextView_store_name);
		localNameView = (TextView) view
		        .findViewById(R.id.TextView_store_name_local);
		countView = (TextView) view.findViewById(R.id.TextView_store_count);
		priceView = (TextView) view.findViewById(R.id.TextView_price);
		containerView = (FrameLayout) view
		        .findViewById(R.id.FrameLayout_logo_container);
	}

	public final void bind(final Cursor cursor, final View view)
	{
		String name = "";
		name = cursor.getString(31);

		if (TextUtils.isEmpty(name))
		{
			nameView.setText("");
		}
		else
		{
			nameView.setText(name);
		}

		// An empty name leaves localNameView empty.
		localNameView.setText("");
		if (!TextUtils.isEmpty(name))
		{
			if (TextUtils.isEmpty(name))
			{
				localNameView.setText("");
			}
			else
			{
				localNameView.setText(name);
			}
		}

		String price = "";
		price = cursor.getString(34);

		// An empty price leaves priceView empty.
		priceView.setText("");
		if (!TextUtils.isEmpty(price))
		{
			// DeviceUtils.formatPrice runs only on a non-empty price.
			price = DeviceUtils.formatPrice(price);
			priceView.setText(price);
		}

		name = cursor.getString(33);

		// Column 33 must hold an integer: parseInt throws NumberFormatException on null, empty or
		// other text. Counts of 1 or less, including 0, take label_store, so "0" shows "0 " plus
		// that label; "5" shows "5 " plus label_stores.
		if (Integer.parseInt(name) <= 1)
		{
			name = name + " "
			        + view.getContext().getResources()
			                .getString(R.string.label_store);
		}
		else
		{
			name = name + " "
			        + view.getContext().getResources()
			                .getString(R.string.label_stores);
		}

		countView.setText(name);
	}

	public final void setPositions(final int pGroupPosition,
	        final int pChildPosition)
	{
		groupPosition = pGroupPosition;
		childPosition = pChildPosition;
	}

}
