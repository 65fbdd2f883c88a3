/*
 * Holder that adds nothing of its own and passes its view straight to SellersViewHolder.
 */
package com.renritec.foodcoupons.rest.ui;

import android.view.View;

import com.renritec.foodcoupons.rest.d.SellersViewHolder;

final class GridItemViewHolder extends SellersViewHolder {

	public GridItemViewHolder(View view) {
		super(view);
	}

}
