/*
 * Builds an index statement: table T and column C give index T_C_idx, and IF NOT EXISTS makes
 * reruns harmless.
 */
package com.renritec.foodcoupons.rest.data.provider.util;

/**
 * Builds the statement that indexes one column of a table.
 */
public final class SqlIndexBuilder {

	private SqlIndexBuilder() {
	}

	public static String buildIndexSql(String table, String column) {
		return "CREATE INDEX IF NOT EXISTS " + table + "_" + column + "_idx ON " + table + " (" + column + ");";
	}
}
