/*
 * Shows a toast for a string resource on the given context.
 */
package com.renritec.foodcoupons.rest.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages shown over the screen.
 */
public final class ToastUtils {

	private ToastUtils() {
	}

	public static void showToast(int messageResId, Context context, boolean longDuration) {
		// The flag picks LENGTH_LONG; otherwise LENGTH_SHORT.
		Toast.makeText(context, messageResId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
