package com.renritec.foodcoupons.rest.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns horizontal flings on the history list into selection mode: a fling to the left enters it,
 * a fling to the right leaves it.
 */
public class SwipeListener extends GestureDetector.SimpleOnGestureListener {

	private HistoryItemListener listener;

	public void setHistoryItemListener(HistoryItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true only for a horizontal fling, so vertical scrolling and taps reach the list.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) <= Math.abs(velocityY)) {
			return false;
		}
		if (velocityX < 0) {
			listener.setSwipeParameter();
		} else {
			listener.clearSwipeParameter();
		}
		return true;
	}
}
