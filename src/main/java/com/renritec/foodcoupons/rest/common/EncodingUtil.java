/*
 * Form-encodes one value with URLEncoder under UTF-8 and maps null to an empty string.
 */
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
	 * Returns the value URL-encoded as UTF-8; a null value gives "". Every caller passes false
	 * for the flag, which changes nothing.
	 */
	public static String encodeParam(String value, boolean unused) {
		if (value == null) {
			return "";
		}
		try {
			// Form encoding turns a space into "+", so "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 support, so this raw-value fallback is not reached in practice.
			return value;
		}
	}
}
