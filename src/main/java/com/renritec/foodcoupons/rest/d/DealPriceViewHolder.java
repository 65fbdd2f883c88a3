/*
 * Finds a deal row's logo, title, price and shipping views once, then fills them on each bind from
 * one cursor row: the title from column 15, shipping from column 20 and price from column 26.
 * Shipping and price get labels or are hidden depending on their values; the public logo view is
 * not set by bind.
 */
package com.renritec.foodcoupons.rest.d;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.util.DeviceUtils;

public class DealPriceViewHolder
{
	private int groupPosition;
	private int childPosition;

	public ImageView logoView;

	private TextView titleView;
	private TextView priceView;
	private TextView shippingView;

	public DealPriceViewHolder(final View view)
	{
		logoView = (ImageView) view.findViewById(R.id.ImageView_deals_logo);

		titleView = (TextView) view
		        .findViewById(R.id.TextView_deals_title);
		priceView = (TextView) view.findViewById(R.id.TextView_deal_price);
		shippingView = (TextView) view
		        .findViewById(R.id.TextView_shipping_info);
	}

	public final void bind(final Cursor cursor, final View view)
	{
		String title = cursor.getString(15);
		String subTitle = cursor.getString(20);

		titleView.setText(title);

		if (!TextUtils.isEmpty(subTitle))
		{
			shippingView.setVisibility(View.VISIBLE);
			// A shipping value of "$0", in any case, shows the free-shipping label; any other
			// value, such as "$5", becomes label_shipping followed by "$5".
			if (subTitle.equalsIgnoreCase("$0"))
			{
				subTitle = view.getContext().getResources()
				        .getString(R.string.label_free_shipping);
			}
			else
			{
				subTitle = view.getContext().getResources()
				        .getString(R.string.label_shipping) + subTitle;
			}

			shippingView.setText(subTitle);
		}
		else
		{
			// INVISIBLE keeps the shipping line's space in the layout, while the price below uses
			// GONE.
			shippingView.setVisibility(View.INVISIBLE);
		}

		subTitle = cursor.getString(26);

		if (!TextUtils.isEmpty(subTitle))
		{
			subTitle = DeviceUtils
			        .formatPrice(subTitle);

			// The value is compared after DeviceUtils.formatPrice, so a zero price is hidden only
			// if the formatted text is exactly "$0.00".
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
	}

	public final void setPositions(final int pGroupPosition,
	        final int pChildPosition)
	{
		groupPosition = pGroupPosition;
		childPosition = pChildPosition;
	}

}
