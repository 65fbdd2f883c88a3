/*
 * Writes history rows through the content resolver and supplies the date text stored with them.
 */
package com.renritec.foodcoupons.rest.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.renritec.foodcoupons.rest.data.provider.HistoryContract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the scanned and viewed items in the history table.
 */
public final class HistoryManager {

	/**
	 * Set and cleared by HistoryFragment: true skips its next login check.
	 */
	public static boolean skipLoginCheck = false;

	private HistoryManager() {
	}

	/**
	 * Today as "yyyy-MM-dd", which sorts as text and is the form HistoryFragment parses.
	 */
	public static String getCreationDate() {
		// This uses the device's default time zone. Locale.US keeps the digits ASCII so the text
		// still sorts and parses.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/**
	 * Stores one history row. The bundle keys are the history column names.
	 */
	public static void addHistory(Context context, Bundle data) {
		ContentValues values = new ContentValues();
		// Each key is copied as one column, so the bundle must hold only history column names.
		// Values are read with getString.
		for (String key : data.keySet()) {
			values.put(key, data.getString(key));
		}
		context.getContentResolver().insert(HistoryContract.CONTENT_URI, values);
	}
}
