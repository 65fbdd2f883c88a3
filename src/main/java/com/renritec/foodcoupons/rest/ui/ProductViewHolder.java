/*
 * View holder for product rows, reusing the deal price holder unchanged.
 */
package com.renritec.foodcoupons.rest.ui;

import android.view.View;

final class ProductViewHolder extends com.renritec.foodcoupons.rest.d.DealPriceViewHolder {
	public ProductViewHolder(View view) {
		super(view);
  }
}
