package com.renritec.foodcoupons.rest.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding of form values.
 */
public final class EncodingUtil {

	private EncodingUtil() {
	}

	/**
	 * Returns the value URL-encoded as UTF-8; with keepSpaces a space stays "%20"
	 * instead of "+". A null value gives "".
	 */
	public static String encodeParam(String value, boolean keepSpaces) {
		if (value == null) {
			return "";
		}
		try {
			String encoded = URLEncoder.encode(value, "UTF-8");
			return keepSpaces ? encoded.replace("+", "%20") : encoded;
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
