/*
 * Holder that adds nothing of its own and passes its view straight to HintViewHolder.
 */
package com.renritec.foodcoupons.rest.ui;

import android.view.View;

import com.renritec.foodcoupons.rest.d.HintViewHolder;

final class ListItemViewHolder extends HintViewHolder {

	public ListItemViewHolder(View view) {
		super(view);
	}

}
