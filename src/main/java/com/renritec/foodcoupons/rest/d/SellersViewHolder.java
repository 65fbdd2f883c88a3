/*
 * Fills a seller row: the title from column 3, a formatted price from column 7 and a seller count
 * from column 8 turned into "from N seller(s)" text. The price is hidden when it is empty or
 * formats to exactly "$0.00". The seller line is cleared first, so a missing count leaves it
 * blank.
 */
package com.renritec.foodcoupons.rest.d;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.util.DeviceUtils;

public class SellersViewHolder
{
	private int groupPosition;
	private int childPosition;

	public ImageView logoView;

	private TextView titleView;
	private TextView sellersView;
	private TextView priceView;

	public SellersViewHolder(final View view)
	{
		logoView = (ImageView) view.findViewById(R.id.ImageView_deals_logo);

		titleView = (TextView) view
		        .findViewById(R.id.TextView_deals_title);
		sellersView = (TextView) view
		        .findViewById(R.id.TextView_sellers_info);
		priceView = (TextView) view.findViewById(R.id.TextView_deal_price);
	}

	public final void bind(final Cursor cursor, final View view)
	{
		Resources resources = view.getContext().getResources();
		String title = cursor.getString(3);
		// Column 7 goes through DeviceUtils.formatPrice before the empty check, so that check sees
		// the formatted value.
		String subTitle = DeviceUtils
		        .formatPrice(cursor.getString(7));

		titleView.setText(title);

		if (!TextUtils.isEmpty(subTitle))
		{
			if (!subTitle.equalsIgnoreCase("$0.00"))
			{
				priceView.setVisibility(View.VISIBLE);
				priceView.setText(subTitle);
			}
			else
			{
				priceView.setVisibility(View.GONE);
			}
		}
		else
		{
			priceView.setVisibility(View.GONE);
		}

		subTitle = cursor.getString(8);
		sellersView.setText("");

		if (!TextUtils.isEmpty(subTitle))
		{
			// parseInt throws on a count that is not numeric. A count of 0 or below leaves the
			// text empty.
			int sellerCount = Integer.parseInt(subTitle);

			// Exactly one seller takes label_seller; a count of 4 takes label_sellers, giving
			// label_from, then "4", then label_sellers.
			if ((sellerCount == 1) && (sellerCount != 0))
			{
				// The count is read again from column 8; the labels bring their own spaces.
				sellersView.setText(resources.getString(R.string.label_from) +
										cursor.getString(8) +
										resources.getString(R.string.label_seller));
			}
			else if (sellerCount > 1)
			{
				sellersView.setText(resources.getString(R.string.label_from) +
										cursor.getString(8) +
										resources.getString(R.string.label_sellers));
			}
		}
		
	}

	public final void setPositions(final int pGroupPosition,
	        final int pChildPosition)
	{
		groupPosition = pGroupPosition;
		childPosition = pChildPosition;
	}

}
