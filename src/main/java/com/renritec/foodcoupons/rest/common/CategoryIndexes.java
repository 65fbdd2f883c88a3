/*
 * Holds static state that other classes read and write directly, shared across screens. It also
 * looks up an alert category's name through the content resolver.
 */
package com.renritec.foodcoupons.rest.common;

import android.content.Context;
import android.database.Cursor;

import com.renritec.foodcoupons.rest.d.SearchResult;
import com.renritec.foodcoupons.rest.data.provider.CategoryTable;

import java.util.ArrayList;

/**
 * Positions of the special deal categories in the category feed, as the category
 * worker last found them, and the category hand-over between the Deals and Local
 * coupons tabs.
 */
public final class CategoryIndexes {

	/** Bundle key of the category worker's success flag. */
	public static final String successKey = "com.renritec.foodcoupons.categories.success";

	/** Preference key: the local-deal categories were shown without error. */
	public static final String CATEGORY_STATUS_KEY = "localdeals_category_status";

	/** Feed positions of the "Stores", "Nearby", "My Deals" and "Online" categories; -1 until the feed names them. */
	public static byte storesIndex = -1;
	/**
	 * Each of these is a byte, like storesIndex, so positions 0 to 127 fit and -1 means not found.
	 */
	public static byte nearbyIndex = -1;
	public static byte myDealsIndex = -1;
	public static byte onlineIndex = -1;

	public static boolean categoriesLoaded;
	public static boolean indexesLoaded;

	/** The category the Deals tab handed to the Local coupons tab. */
	public static int PENDING_CATEGORY_ID;
	public static boolean PENDING_FROM_DEALS;

	/** The coupon rules of the last rule download. */
	public static final ArrayList<SearchResult> couponRules = new ArrayList<SearchResult>();

	private CategoryIndexes() {
	}

	/** The name of the alert category with this id, or "" when there is none. */
	public static String getCategoryName(Context context, String categoryId) {
		// Filters on CATEGORY_ID with a bound argument and a null projection, so every column
		// comes back in table order. String.valueOf turns a null id into the text "null".
		Cursor cursor = context.getContentResolver().query(CategoryTable.CONTENT_URI, null,
				CategoryTable.CATEGORY_ID + "=?", new String[] { String.valueOf(categoryId) }, null);
		// A null cursor means the provider gave no answer, and the method treats it as no match.
		if (cursor == null) {
			return "";
		}
		try {
			// Position 2 is CATEGORY_NAME only under the full projection; if ids repeat, the first
			// matching row wins.
			return cursor.moveToFirst() ? cursor.getString(2) : "";
		} finally {
			// Closing in finally releases the cursor on both paths, and also if getString throws.
			cursor.close();
		}
	}
}
