/*
 * Keeps the hint title TextView found once in a row view and copies column 1 of the cursor's
 * current row into it on each bind.
 */
package com.renritec.foodcoupons.rest.d;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.renritec.foodcoupons.R;

public class HintViewHolder
{
	private int groupPosition;
	private int childPosition;

	private TextView titleView;

	public HintViewHolder(View view)
	{
		titleView = (TextView) view
		        .findViewById(R.id.TextView_hint_title);
	}

	public final void bind(Cursor cursor)
	{
		String title = cursor.getString(1);

		titleView.setText(title);
	}

	public final void setPositions(final int pGroupPosition,
	        final int pChildPosition)
	{
		groupPosition = pGroupPosition;
		childPosition = pChildPosition;
	}

}
