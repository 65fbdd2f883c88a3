/*
 * Binds one deal row from a cursor into title, date, discount, shipping, price and publisher views
 * found once in the constructor. Each value comes from a fixed column index, and each view is
 * filled, blanked or hidden depending on whether its value is empty or matches a special case.
 * Shipping also reads an estimation code and a carrier code, and the currency code goes with the
 * price into both DeviceUtils.discountPercent and DeviceUtils.isFree.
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

public class DealsViewHolder
{
	private int groupPosition;
	private int childPosition;

	public ImageView logoView;

	private TextView titleView;
	private TextView dateView;
	private TextView shippingView;
	private TextView priceView;
	private TextView publisherView;
	private TextView listPriceView;

	public DealsViewHolder(final View view)
	{
		logoView = (ImageView) view.findViewById(R.id.ImageView_deals_logo);

		titleView = (TextView) view
		        .findViewById(R.id.TextView_deals_title);
		dateView = (TextView) view
		        .findViewById(R.id.TextView_publish_date);
		shippingView = (TextView) view
		        .findViewById(R.id.TextView_shipping_info);
		priceView = (TextView) view.findViewById(R.id.TextView_deal_price);
		publisherView = (TextView) view
		        .findViewById(R.id.TextView_publish_by);
		listPriceView = (TextView) view
		        .findViewById(R.id.TextView_list_price);
	}

	public final void bind(final Cursor cursor, final View view)
	{
		Resources resources = view.getResources();

		String title = cursor.getString(13);
		String date = cursor.getString(6);
		String shipping = cursor.getString(5);
		String shippingEstimation = cursor.getString(21);
		String shippingCarrier = cursor.getString(22);
		String price = cursor.getString(10);
		String currencyCode = cursor.getString(23);
		String publisher;
		int discount;
		String listPrice = "";
		Boolean showShipping = true;

		titleView.setText(title);
		dateView.setText(date);
		
		// A result of zero hides the list-price line; any other result, say 25, fills the
		// list_price_text format with "25%".
		discount = DeviceUtils.discountPercent(currencyCode, price);

		if (discount == 0)
		{
			listPriceView.setVisibility(View.GONE);
		}
		else
		{
			listPrice =	String.format(
       			    			resources.getString(R.string.list_price_text),
       			    			discount + "%");
			listPriceView.setText(listPrice);
			listPriceView.setVisibility(View.VISIBLE);
		}
		
		if (!TextUtils.isEmpty(shipping))
		{
			shippingView.setVisibility(View.VISIBLE);
			// A "$0" shipping value, in any case, is shown as free only when both codes are
			// present; a missing code hides the shipping line.
			if (shipping.equalsIgnoreCase("$0"))
			{
				if ((shippingEstimation != null) && (shippingCarrier != null))
				{
					// Free shipping is not shown for these estimation and carrier codes
					if (shippingEstimation.equals("2")
					        || shippingEstimation.equals("0")
					        || shippingEstimation.equals("10")
					        || shippingCarrier.equals("301")
					        || shippingCarrier.equals("1401")
					        || shippingCarrier.equals("2309"))
					{
						showShipping = false;
					}
					else
					{
						shipping = resources
						        .getString(R.string.label_free_shipping);
					}
				}
				else
				{
					showShipping = false;
				}

				// showShipping can only become false inside this "$0" branch, so it is checked
				// here rather than after the outer if.
				if (showShipping == false)
				{
					shippingView.setVisibility(View.GONE);
				}
				else
				{
					shippingView.setText(shipping);
				}
			}
			else
			{
				// A non-zero value such as "$4.99" is shown as label_shipping followed by "$4.99".
				shipping = resources.getString(R.string.label_shipping)
				        + shipping;
				shippingView.setText(shipping);
			}
		}
		else
		{
			shippingView.setVisibility(View.GONE);
		}

		// Column 10 is read again; price has not changed since the first read, so this gives the
		// same value.
		price = cursor.getString(10);
		// The free check runs before the empty check, so DeviceUtils.isFree decides whether an
		// empty price shows the free label.
		if (DeviceUtils.isFree(currencyCode, price))
		{
			priceView.setVisibility(View.VISIBLE);
			priceView.setText(resources.getString(R.string.label_free));
		}
		else if (!TextUtils.isEmpty(price))
		{
			String newPrice = DeviceUtils.formatPrice(price);
			// A formatted price of exactly "$0.00" hides the price view instead of showing zero.
			if (!newPrice.equalsIgnoreCase("$0.00"))
			{
				priceView.setVisibility(View.VISIBLE);
				priceView.setText(newPrice);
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

		// Column 11 holds the publisher name; an empty name blanks the view rather than hiding it.
		publisher = cursor.getString(11);

		if (!TextUtils.isEmpty(publisher))
		{
			// The generic vendor name, compared ignoring case, shows as blank; other names get
			// "&amp;" turned back into "&".
			if (!publisher.equalsIgnoreCase(resources
			        .getString(R.string.text_general_vendor)))
			{
				publisher = publisher.replaceAll("&amp;", "&");
				publisherView.setText(publisher);
			}
			else
			{
				publisherView.setText("");
			}
		}
		else
		{
			publisherView.setText("");
		}
	}

	public final void setPositions(final int pGroupPosition,
	        final int pChildPosition)
	{
		groupPosition = pGroupPosition;
		childPosition = pChildPosition;
	}

}
