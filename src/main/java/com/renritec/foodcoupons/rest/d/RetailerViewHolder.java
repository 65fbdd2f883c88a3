/*
 * Fills a retailer row from a cursor: review count from column 7, price from column 3 and base
 * price from column 4. The review line and the tax and base-price rows are hidden when their
 * values are missing, while the price view is only emptied. The logo, rating, vendor and container
 * views are public, and bind does not set them.
 */
package com.renritec.foodcoupons.rest.d;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renritec.foodcoupons.R;

public class RetailerViewHolder
{
	private int groupPosition;
	private int childPosition;

	public ImageView logoView;

	public ImageView ratingView;

	private TextView reviewsView;
	private TextView priceView;
	private TextView baselinePriceView;
	public TextView vendorView;
	private TextView taxView;
	private LinearLayout baseRowView;

	public FrameLayout containerView;

	public RetailerViewHolder(final View view)
	{
		logoView = (ImageView) view
		        .findViewById(R.id.ImageView_retailer_logo);

		ratingView = (ImageView) view.findViewById(R.id.ImageView_rating);

		reviewsView = (TextView) view.findViewById(R.id.TextView_reviewes);
		priceView = (TextView) view.findViewById(R.id.TextView_price);
		baselinePriceView = (TextView) view
		        .findViewById(R.id.TextView_baseline_price);
		vendorView = (TextView) view.findViewById(R.id.TextView_vender_name);
		taxView = (TextView) view.findViewById(R.id.TextView_tax_shipping);
		baseRowView = (LinearLayout) view
		        .findViewById(R.id.LinearLayout_base_price);

		containerView = (FrameLayout) view.findViewById(R.id.FrameLayout01);
	}

	public final void bind(final Cursor cursor, final View view)
	{
		String count = "";
		Resources resources = view.getContext().getResources();

		count = cursor.getString(7);

		if (!TextUtils.isEmpty(count))
		{
			// parseInt throws NumberFormatException on a non-numeric count; a count of 0 or below
			// hides the reviews line, while "12" shows as "12" followed by label_reviewes.
			if (Integer.parseInt(count) > 0)
			{
				reviewsView.setVisibility(View.VISIBLE);
				count = count + resources.getString(R.string.label_reviewes);
				reviewsView.setText(count);
			}
			else
			{
				reviewsView.setVisibility(View.GONE);
			}
		}
		else
		{
			reviewsView.setVisibility(View.GONE);
		}

		String price = "";
		// Column 3 is the displayed price; column 4, read next into the same variable, is the base
		// price.
		price = cursor.getString(3);

		// An empty price leaves priceView empty.
		priceView.setText("");
		if (!TextUtils.isEmpty(price))
		{
			priceView.setText(price);
		}

		price = cursor.getString(4);

		// The tax and base-price rows show only with a base price.
		if (!TextUtils.isEmpty(price))
		{
			baselinePriceView.setText(price);
			taxView.setVisibility(View.VISIBLE);
			baseRowView.setVisibility(View.VISIBLE);
		}
		else
		{
			taxView.setVisibility(View.GONE);
			baseRowView.setVisibility(View.GONE);
		}
	}

	public final void setPositions(final int pGroupPosition,
	        final int pChildPosition)
	{
		groupPosition = pGroupPosition;
		childPosition = pChildPosition;
	}

}
