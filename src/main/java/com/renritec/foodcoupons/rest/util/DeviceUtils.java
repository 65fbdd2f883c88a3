/*
 * Answers device questions from the screen configuration, the build manufacturer, package manager
 * features and app properties. It also holds price, HTML, barcode and view helpers. The
 * no-argument checks read Resources.getSystem(), the system-wide configuration, while the
 * overloads read the given context's resources. The feature checks dereference
 * MainApplication.instance, so it must be set first. The price helpers share parsePrice, whose -1
 * marks a price that cannot be read.
 */
package com.renritec.foodcoupons.rest.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.rest.common.EncodingUtil;

import java.util.Locale;

/**
 * What kind of device the app runs on, and small text and view helpers.
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	/** A tablet: the smallest screen side is 600dp or more. */
	public static boolean isTablet() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isPhone() {
		return !isTablet();
	}

	/** A large tablet: the smallest screen side is 720dp or more. */
	public static boolean isLargeTablet() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 720;
	}

	public static boolean isLargeScreen() {
		return isLargeScreen(Resources.getSystem());
	}

	public static boolean isLargeScreen(Context context) {
		return isLargeScreen(context.getResources());
	}

	public static boolean isLargeScreen(Resources resources) {
		// The size bits of screenLayout are masked out and compared as a bucket, so both large and
		// xlarge screens count.
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Tablets and Amazon devices send no text messages. */
	public static boolean isSmsUnsupported() {
		return isTablet() || isAmazonDevice();
	}

	/** A device without an autofocus camera takes the barcode typed in. */
	public static boolean isManualScanDevice() {
		return !MainApplication.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	}

	public static boolean isGoogleTv() {
		return MainApplication.instance.getPackageManager().hasSystemFeature("com.google.android.tv");
	}

	/** Nothing in the app limits ad tracking. */
	public static boolean isAdTrackingLimited() {
		return false;
	}

	/** The app property foodBlog "true" turns the scan tab into the food blog tab. */
	public static boolean isFoodBlogEnabled(Context context) {
		return "true".equalsIgnoreCase(AppProperties.getProperty("foodBlog", context));
	}

	/** The app property foodNearby "true" adds the food flag to the nearby request. */
	public static boolean isFoodNearby(Context context) {
		return "true".equalsIgnoreCase(AppProperties.getProperty("foodNearby", context));
	}

	public static int getScreenOrientation(Activity activity) {
		return activity.getResources().getConfiguration().orientation;
	}

	/** URL-encodes a form key or value as UTF-8. */
	public static String encodeParam(String value) {
		return EncodingUtil.encodeParam(value, false);
	}

	/**
	 * Keeps only digits and dots before parsing, so "$3.50" reads as 3.5 and "-2" as 2. A null, an
	 * empty result or "1.2.3" throws, and -1 is returned.
	 */
	private static double parsePrice(String price) {
		try {
			return Double.parseDouble(price.replaceAll("[^0-9.]", ""));
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** "$" and two decimals, e.g. "3.5" gives "$3.50"; an empty or unreadable price stays as it is. */
	public static String formatPrice(String price) {
		if (TextUtils.isEmpty(price)) {
			return price;
		}
		double value = parsePrice(price);
		// Locale.US keeps the dot as the decimal separator whatever the device locale.
		return value < 0 ? price : String.format(Locale.US, "$%.2f", value);
	}

	/** A sale price of zero with a real original price. */
	public static boolean isFree(String original, String sale) {
		// Sale "0.00" with original "4.99" is free. Sale "Free" strips to nothing, reads as -1 and
		// is not free.
		return !TextUtils.isEmpty(sale) && parsePrice(sale) == 0 && parsePrice(original) > 0;
	}

	/** The whole percent taken off the original price, or 0 when there is no saving. */
	public static int discountPercent(String original, String sale) {
		double from = parsePrice(original == null ? "" : original);
		double to = parsePrice(sale == null ? "" : sale);
		// This returns 0 when the original cannot be read or is zero, when the sale cannot be
		// read, or when the sale is not lower.
		if (from <= 0 || to < 0 || to >= from) {
			return 0;
		}
		// "10.00" to "7.50" gives 2.5 * 100 / 10 = 25. "8" to "7" gives 12.5, which rounds to 13.
		return (int) Math.round((from - to) * 100 / from);
	}

	/** Text with its HTML entities decoded. */
	public static String decode(String text) {
		// Html.fromHtml also drops any tags, leaving only their text.
		return text == null ? "" : Html.fromHtml(text).toString();
	}

	public static String escapeHtml(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}

	/** A UPC-A (12 digits) or EAN-13 (13 digits) whose check digit is right. */
	public static boolean isValidUpc(String code) {
		// Only 12 or 13 plain digits pass; signs, spaces and dashes fail.
		if (code == null || !code.matches("\\d{12,13}")) {
			return false;
		}
		int sum = 0;
		int length = code.length();
		// Walks left from the digit before the check digit, weighting it 3, the next 1, and so on.
		// For 036000291452 the sum is 15+4+3+9+6+0+0+0+18+3+0 = 58.
		for (int i = length - 2; i >= 0; i--) {
			int digit = code.charAt(i) - '0';
			sum += ((length - 2 - i) % 2 == 0) ? digit * 3 : digit;
		}
		// The check digit must bring the sum up to a multiple of 10: for a sum of 58, (10 - 8) %
		// 10 = 2, which matches the last digit 2.
		return (10 - sum % 10) % 10 == code.charAt(length - 1) - '0';
	}

	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void setActionBarTitle(String title, SherlockFragmentActivity activity) {
		activity.getSupportActionBar().setTitle(title);
	}

	/** Drops the drawables and listeners of a view tree that is going away. */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			// Clearing the callback stops the background drawable holding a reference back to this
			// view.
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		// AdapterView is skipped, since it rejects removeAllViews and its adapter owns its
		// children.
		if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// Children are unbound before removal, while they can still be reached.
			group.removeAllViews();
		}
	}
}
