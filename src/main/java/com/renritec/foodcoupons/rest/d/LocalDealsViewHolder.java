/*
 * Fills a local-deals row from one cursor row: title, deal count, provider and, when coordinates
 * exist, a distance inside a map container. Each text is shown only when present, and for provider
 * and coordinates the literal string "null" counts as missing. The map container is hidden unless
 * both latitude and longitude are usable, and the distance line inside it is hidden on its own
 * when distance is missing. The logo, map image and container are public and bind does not set
 * their content.
 */
package com.renritec.foodcoupons.rest.d;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;

public class LocalDealsViewHolder
{
	private int groupPosition;
	private int childPosition;

	public ImageView logoView;
	public LinearLayout containerView;

	private TextView titleView;
	private TextView countView;
	private TextView providerView;
	private TextView distanceView;

	public ImageView mapView;

	public LocalDealsViewHolder(final View view)
	{
		logoView = (ImageView) view.findViewById(R.id.ImageView_deals_logo);

		titleView = (TextView) view
		        .findViewById(R.id.TextView_local_deals_title);
		countView = (TextView) view
		        .findViewById(R.id.TextView_number_of_deals);
		containerView = (LinearLayout) view
		        .findViewById(R.id.LinearLayout_map_container);
		providerView = (TextView) view
		        .findViewById(R.id.TextView_provider_name);
		distanceView = (TextView) view.findViewById(R.id.TextView_distance);
		mapView = (ImageView) view.findViewById(R.id.ImageView_map);
	}

	public final void bind(final Cursor cursor, final View view)
	{
		Resources resources = view.getResources();
		String title = cursor.getString(2);

		if (!TextUtils.isEmpty(title))
		{
			// Exactly this title, compared ignoring case, is shown without its "0.00 " prefix.
			if (title.equalsIgnoreCase("0.00 Free Grocery Coupons"))
			{
				title = "Free Grocery Coupons";
				titleView.setText(title);
			}
			else
			{
				titleView.setText(title);
			}

			titleView.setVisibility(View.VISIBLE);
		}
		else
		{
			titleView.setVisibility(View.GONE);
		}

		String number = "";
		number = cursor.getString(9);

		if (!TextUtils.isEmpty(number))
		{
			// parseInt throws NumberFormatException on a non-numeric count. A count of 2 or more
			// uses the plural label, so "3" shows as "3" plus label_deals; "1", "0" or a negative
			// count use label_deal.
			if (Integer.parseInt(number) > 1)
			{
				number = number + resources.getString(R.string.label_deals);
			}
			else
			{
				number = number + resources.getString(R.string.label_deal);
			}

			countView.setText(number);
			countView.setVisibility(View.VISIBLE);
		}
		else
		{
			countView.setVisibility(View.GONE);
		}

		String provider = "";
		provider = cursor.getString(19);

		// The text "null" in any case counts as missing, just as null or empty values do.
		if (!TextUtils.isEmpty(provider) && !provider.equalsIgnoreCase("null"))
		{
			provider = resources.getString(R.string.label_from) + " "
			        + provider;
			providerView.setText(provider);
			providerView.setVisibility(View.VISIBLE);
		}
		else
		{
			providerView.setVisibility(View.GONE);
		}

		String latitude = cursor.getString(16);
		String longitude = cursor.getString(17);
		String distance = cursor.getString(18);

		if (!TextUtils.isEmpty(latitude) && !latitude.equalsIgnoreCase("null")
		        && !TextUtils.isEmpty(longitude)
		        && !longitude.equalsIgnoreCase("null"))
		{
			if (!TextUtils.isEmpty(distance)
			        && !distance.equalsIgnoreCase("null"))
			{
				// Only the first four characters are kept, so "12.3456" becomes "12.3" and
				// "0.58123" becomes "0.58"; the shortened text is what is parsed and shown.
				if (distance.length() > 4)
				{
					distance = distance.substring(0, 4);
				}

				double dis = 0;

				try
				{
					dis = Double.parseDouble(distance);
				}
				catch (Exception e)
				{
					// On a parse failure dis stays 0, so the unparsed text is still shown, with
					// the singular "mile" suffix.
					AppLog.error("ViewHolderLocalDealsList",
					        "distance parse error" + e);
				}

				// The unit is appended without a space: "12.3" gives "12.3miles" and "0.58" gives
				// "0.58mile"; exactly 1 also takes "mile".
				if (dis > 1)
				{
					distance = distance + "miles";
				}
				else
				{
					distance = distance + "mile";
				}

				distanceView.setText(distance);
				distanceView.setVisibility(View.VISIBLE);
			}
			else
			{
				distanceView.setVisibility(View.GONE);
			}

			containerView.setVisibility(View.VISIBLE);
		}
		else
		{
			containerView.setVisibility(View.GONE);
		}
	}

	public final void setPositions(final int pGroupPosition,
	        final int pChildPosition)
	{
		groupPosition = pGroupPosition;
		childPosition = pChildPosition;
	}

}
