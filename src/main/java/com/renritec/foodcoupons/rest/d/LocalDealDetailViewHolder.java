/*
 * Binds a local deal's detail view from one cursor row: save text from column 14, title from
 * column 3 and expiration from column 5. Each is shown when non-empty and set to GONE otherwise,
 * so the layout closes up around missing values. The logo view is found here but bind never sets
 * it.
 */
package com.renritec.foodcoupons.rest.d;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renritec.foodcoupons.R;

public class LocalDealDetailViewHolder
{
	private int groupPosition;
	private int childPosition;

	public ImageView logoView;

	private TextView titleView;
	private TextView expirationView;
	private TextView saveView;

	public LocalDealDetailViewHolder(final View view)
	{
		titleView = (TextView) view
		        .findViewById(R.id.TextView_local_deals_detail_title);
		expirationView = (TextView) view
		        .findViewById(R.id.TextView_expiration_date);
		saveView = (TextView) view.findViewById(R.id.TextView_save_text);
		logoView = (ImageView) view
		        .findViewById(R.id.ImageView_local_deals_detail_logo);
	}

	public final void bind(final Cursor cursor, final View view)
	{
		String title = "";
		String subTitle = "";
		title = cursor.getString(3);
		String saveText = "";
		saveText = cursor.getString(14);
		// Resources come from the bound view and are needed only for the expiration label.
		Resources resources = view.getResources();

		if (!TextUtils.isEmpty(saveText))
		{
			saveView.setText(saveText);
			saveView.setVisibility(View.VISIBLE);
		}
		else
		{
			saveView.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(title))
		{
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		else
		{
			titleView.setVisibility(View.GONE);
		}

		subTitle = cursor.getString(5);

		if (!TextUtils.isEmpty(subTitle))
		{
			// The label is prepended with no separator added, so any spacing must come from the
			// string resource.
			subTitle = resources.getString(R.string.label_Expiration)
			        + subTitle;
			expirationView.setText(subTitle);
			expirationView.setVisibility(View.VISIBLE);
		}
		else
		{
			expirationView.setVisibility(View.GONE);
		}
	}

	public final void setPositions(final int pGroupPosition,
	        final int pChildPosition)
	{
		groupPosition = pGroupPosition;
		childPosition = pChildPosition;
	}

}
