/*
 * View holder for product info rows, reusing the store holder unchanged.
 */
package com.renritec.foodcoupons.rest.ui;

import android.view.View;

final class ProductInfoViewHolder extends com.renritec.foodcoupons.rest.d.StoreViewHolder {

	public ProductInfoViewHolder(View view) {
		super(view);
  }
}
