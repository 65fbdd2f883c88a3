/*
 * Keeps the category-name TextView found once in a row view, so each bind only copies column 2 of
 * the cursor's current row into it.
 */
package com.renritec.foodcoupons.rest.d;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.renritec.foodcoupons.R;

public class CategoryViewHolder
{
	private int groupPosition;
	private int childPosition;
	
	private TextView categoryView;

	public CategoryViewHolder(View view)
	{
		categoryView = (TextView) view
		        .findViewById(R.id.textView_category_name);
	}

	public final void bind(Cursor cursor)
	{
		// The cursor must already be positioned on the row to show.
		String name = cursor.getString(2);
		categoryView.setText(name);
	}

	public final void setPositions(final int pGroupPosition,
									final int pChildPosition)
	{
		groupPosition = pGroupPosition;
		childPosition = pChildPosition;
	}

}
