/*
 * Turns a string into a JSON literal for hand-built text, writing the bare word null for a missing
 * value.
 */
package com.renritec.foodcoupons.rest.common;

import org.json.JSONObject;

/**
 * Values written into hand-built JSON text.
 */
public final class JsonValues {

	private JsonValues() {
	}

	/**
	 * Returns the value as a JSON literal: a quoted, escaped string, or null. With
	 * emptyAsNull an empty value is null too.
	 */
	public static String toJsonValue(String value, boolean emptyAsNull) {
		if (value == null || (emptyAsNull && value.length() == 0)) {
			return "null";
		}
		// quote adds the surrounding quotes and escapes inner quotes and backslashes, so a"b
		// becomes "a\"b" with the quotes included.
		return JSONObject.quote(value);
	}
}
