/*
 * Row view holder for local-deal detail rows; adds nothing to its superclass.
 */
package com.renritec.foodcoupons.rest.ui;

import android.view.View;

final class LocalDealsDetailViewHolder extends com.renritec.foodcoupons.rest.d.LocalDealDetailViewHolder {

	public LocalDealsDetailViewHolder(View view) {
		super(view);
  }
}
