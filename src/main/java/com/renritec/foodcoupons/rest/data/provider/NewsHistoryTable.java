/*
 * Defines TBL_NEWS_HISTORY with a single NEWS_ID column and derives its create SQL, insert SQL and
 * statement binding from COLUMNS through ProviderContract helpers.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

/**
 * Contract for TBL_NEWS_HISTORY. The provider serves it, but nothing in the app writes or reads it yet.
 */
public final class NewsHistoryTable extends ProviderContract implements BaseColumns {

    static final String TABLE_NAME = "TBL_NEWS_HISTORY";

    /**
     * This is a one-column table, so getInsertSql and bindValues handle exactly one value per row.
     */
    public static final String NEWS_ID = "NEWS_ID";

    private static final String[] COLUMNS = { NEWS_ID };

    static void createTable(SQLiteDatabase db) {
        db.execSQL(buildCreateSql(TABLE_NAME, COLUMNS));
    }

    public static String getInsertSql() {
        return buildInsertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement stmt, ContentValues values) {
        bindStrings(stmt, values, COLUMNS);
    }
}
