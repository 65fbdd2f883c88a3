/*
 * Fills a history row whose content depends on the history type in column 21: a news post, a
 * product scan, a QR code scan or a wish alert. Each type fills the title, tag, price, plus,
 * shipping and publisher views from different columns. After the type branch, the swipe state
 * decides whether the row shows its arrow or a delete checkbox. setSwipeStatus must be called
 * before bind, because swiped starts null and bind unboxes it. A type that matches none of the
 * four leaves the text views as they were.
 */
package com.renritec.foodcoupons.rest.d;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.util.DeviceUtils;

public class SwipeViewHolder
{
	private int groupPosition;
	private int childPosition;

	public CheckBox checkBox;

	private TextView titleView;
	private ImageView arrowView;
	private TextView priceView;
	private TextView plusView;
	private TextView shippingView;
	private TextView publisherView;
	private TextView tagView;
	/**
	 * Boxed and initially null; only setSwipeStatus assigns it.
	 */
	private Boolean swiped;

	public ImageView logoView;

	public SwipeViewHolder(final View view)
	{
		titleView = (TextView) view
		        .findViewById(R.id.TextView_deals_title);
		arrowView = (ImageView) view.findViewById(R.id.imageView_row_arrow);
		priceView = (TextView) view.findViewById(R.id.TextView_deal_price);
		plusView = (TextView) view.findViewById(R.id.TextView_plus_sign);
		shippingView = (TextView) view
		        .findViewById(R.id.TextView_shipping_info);
		publisherView = (TextView) view
		        .findViewById(R.id.TextView_publish_by);
		tagView = (TextView) view.findViewById(R.id.TextView_tag_name);
		checkBox = (CheckBox) view.findViewById(R.id.checkBox_row_delete);

		logoView = (ImageView) view.findViewById(R.id.ImageView_logo);
	}

	public final void bind(final Cursor cursor, final View view)
	{
		String title = null;
		String subTitle = null;
		String tag = null;
		String amount = null;
		String shippingPrice = null;
		String owner = null;
		String categoryName = null;

		String historyType = null;
		Resources resources = view.getContext().getResources();
		// Column 21 must not be null, because equalsIgnoreCase is called on it directly.
		historyType = cursor.getString(21);

		if (historyType.equalsIgnoreCase("NewsHistory"))
		{
			title = cursor.getString(4);
			amount = cursor
			        .getString(6);
			shippingPrice = cursor
			        .getString(11);
			owner = cursor.getString(17);
			tag = resources.getString(R.string.deal_post);

			titleView.setText(title);
			tagView.setText(tag);

			if (!TextUtils.isEmpty(amount))
			{
				amount = DeviceUtils.formatPrice(amount);
				// This comparison is case-sensitive; a formatted "$0.00" clears both the price and
				// the plus sign, and any other amount shows the plus sign beside it.
				if (!amount.equals("$0.00"))
				{
					priceView.setText(amount);
					plusView.setText(resources.getString(R.string.sign_plus));
				}
				else
				{
					priceView.setText("");
					plusView.setText("");
				}
			}
			else
			{
				priceView.setText("");
				plusView.setText("");
			}

			if (!TextUtils.isEmpty(shippingPrice))
			{
				shippingPrice = DeviceUtils.formatPrice(shippingPrice);

				// A formatted "$0.00" becomes the free-shipping label; "$3.50" becomes
				// label_shipping followed by "$3.50".
				if (shippingPrice.equals("$0.00"))
				{
					shippingPrice = resources
					        .getString(R.string.label_free_shipping);
				}
				else
				{
					shippingPrice = resources.getString(R.string.label_shipping)
					        + shippingPrice;
				}

				shippingView.setText(shippingPrice);
			}
			else
			{
				shippingView.setText("");
			}

			if (!TextUtils.isEmpty(owner))
			{
				// The generic vendor name, compared ignoring case, blanks the publisher; any other
				// owner has "&amp;" turned into "&" and label_from put in front.
				if (!owner.equalsIgnoreCase(resources
				        .getString(R.string.text_general_vendor)))
				{
					owner = owner.replaceAll("&amp;", "&");
					publisherView.setText(resources.getString(R.string.label_from) + owner);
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
		else if (historyType.equalsIgnoreCase("ProductHistory"))
		{
			title = cursor.getString(4);
			subTitle = cursor.getString(6);
			tag = resources.getString(R.string.product_scan);
			titleView.setText(title);
			tagView.setText(tag);

			// formatPrice is applied before the empty check, so the check sees the formatted
			// value.
			subTitle = DeviceUtils
			        .formatPrice(subTitle);

			if (!TextUtils.isEmpty(subTitle))
			{
				if (!subTitle.equalsIgnoreCase("$0.00"))
				{
					priceView.setText(subTitle);
				}
				else
				{
					priceView.setText("");
				}
			}
			else
			{
				priceView.setText("");
			}

			String sellerCount = "";
			sellerCount = cursor.getString(19);
			// In this branch the shipping view holds the "from N seller(s)" text instead of a
			// shipping cost.
			shippingView.setText("");

			if (!TextUtils.isEmpty(sellerCount))
			{
				// Integer.parseInt throws NumberFormatException on a count that is not numeric. A
				// count of 0 or below leaves the text empty.
				int seller = Integer.parseInt(sellerCount);

				// One seller takes label_seller; a count of 3 gives label_from, then "3", then
				// label_sellers.
				if ((seller == 1) && (seller != 0))
				{
					shippingView.setText(resources.getString(R.string.label_from) +
											sellerCount + resources.getString(R.string.label_seller));
				}
				else if (seller > 1)
				{
					shippingView.setText(resources.getString(R.string.label_from) +
								cursor.getString(19) + resources.getString(R.string.label_sellers));
				}
			}
			else
			{
				shippingView.setText("");
			}

			plusView.setText("");
			publisherView.setText("");
		}
		else if (historyType.equalsIgnoreCase("QRCodeHistory"))
		{
			title = cursor.getString(20);
			tag = resources.getString(R.string.qr_code_scan);
			titleView.setText(title);
			tagView.setText(tag);
			priceView.setText("");
			publisherView.setText("");
			shippingView.setText("");
			plusView.setText("");
		}
		else if (historyType.equalsIgnoreCase("WishHistory"))
		{
			String wishAlerttype = cursor.getString(18);

			// Column 18 must not be null. Category alerts pass column 8 to
			// CategoryIndexes.getCategoryName and show the result, and an empty result leaves
			// titleView's current text. Other alert types show column 4 directly.
			if (wishAlerttype.equalsIgnoreCase("Category"))
			{
				title = cursor.getString(8);
				Context mContext = view.getContext();
				categoryName = com.renritec.foodcoupons.rest.common.CategoryIndexes
				        .getCategoryName(mContext, title);

				if (!TextUtils.isEmpty(categoryName))
				{
					titleView.setText(categoryName);
				}
			}
			else
			{
				title = cursor.getString(4);
				titleView.setText(title);
			}

			tag = resources.getString(R.string.title_shopping_alert_list);
			tagView.setText(tag);
			plusView.setText("");
			priceView.setText("");
			publisherView.setText("");
			shippingView.setText("");
		}

		AppLog.info("ViewHolderHistory",
				"populateView() : before Updating Ui : itemStatusSwiped = "
						+ swiped);

		// A swiped row replaces the arrow with the delete checkbox; an unswiped row restores the
		// arrow and unchecks the box, so the box starts unchecked the next time it is shown.
		if (swiped)
		{
			AppLog.info("ViewHolderHistory",
					"populateView() : itemStatusSwiped = " + swiped);

			arrowView.setVisibility(View.GONE);
			checkBox.setVisibility(View.VISIBLE);
		}
		else
		{
			arrowView.setVisibility(View.VISIBLE);
			checkBox.setVisibility(View.GONE);
			checkBox.setChecked(false);
		}
	}

	/**
	 * bind reads the stored value but never changes it, so the state set here holds for every
	 * later bind until it is set again.
	 */
	public final void setSwipeStatus(final Boolean pSwipeStatus)
	{
		AppLog.info("ViewHolderHistory", "setSwipeStatus()");
		swiped = pSwipeStatus;
	}

	public final void setPositions(final int pGroupPosition,
							final int pChildPosition)
	{
		groupPosition = pGroupPosition;
		childPosition = pChildPosition;
	}

}
