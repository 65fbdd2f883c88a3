/*
 * Holds the provider's base content URI and three helpers that turn one ordered column array into
 * create-table SQL, insert SQL and statement bindings, keeping all three aligned by position.
 * Table classes such as DealAlertHistoryTable extend it and inherit BASE_URI.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

public abstract class ProviderContract {

    public static final Uri BASE_URI = Uri.parse("content://com.renritec.foodcoupons.rest.data.provider.DatabaseProvider");
    
    /**
     * "create table" for _id followed by the text columns in the given order, so column i of
     * columns is cursor position i + 1 in a full projection.
     */
    static String buildCreateSql(String table, String[] columns) {
        // For table T and columns {a, b} this gives "create table T (_id integer primary key
        // autoincrement, a text, b text)".
        StringBuilder sql = new StringBuilder("create table ").append(table).append(" (")
                .append(BaseColumns._ID).append(" integer primary key autoincrement");
        for (String column : columns) {
            sql.append(", ").append(column).append(" text");
        }
        return sql.append(")").toString();
    }

    /** INSERT of every column in the given order, one "?" each; _id is left to autoincrement. */
    static String buildInsertSql(String table, String[] columns) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(columns[i]);
            // The same example gives "INSERT INTO T (a, b) VALUES (?, ?)"; only the first column
            // takes no leading comma.
            marks.append(i == 0 ? "?" : ", ?");
        }
        return sql.append(") VALUES (").append(marks).append(")").toString();
    }

    /** Binds each column's value at its position in columns (from 1); a missing value becomes "". */
    static void bindStrings(SQLiteStatement stmt, ContentValues values, String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            String value = values.getAsString(columns[i]);
            // Every slot is bound on each call, so a statement reused across rows never carries a
            // previous row's value.
            stmt.bindString(i + 1, value == null ? "" : value);
        }
    }
}
