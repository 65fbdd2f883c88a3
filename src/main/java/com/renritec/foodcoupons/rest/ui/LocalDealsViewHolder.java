/*
 * View holder for local-deals rows, built from the row view; adds no behavior.
 */
package com.renritec.foodcoupons.rest.ui;

import android.view.View;

final class LocalDealsViewHolder extends com.renritec.foodcoupons.rest.d.LocalDealsViewHolder {
	public LocalDealsViewHolder(View view) {
		super(view);
  }
}
