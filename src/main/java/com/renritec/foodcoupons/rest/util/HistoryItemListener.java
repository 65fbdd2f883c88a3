package com.renritec.foodcoupons.rest.util;

/**
 * Receives the row taps and the selection-mode swipes of the history list.
 */
public interface HistoryItemListener {

	void onHistoryItemClick(int pos);

	/** Leaves selection mode. */
	void clearSwipeParameter();

	/** Enters selection mode, where rows show delete check boxes. */
	void setSwipeParameter();
}
