/*
 * Defines TBL_DEAL_ALERT_TYPE with a single ALERT_TYPE column and builds its create and insert SQL
 * from COLUMNS through ProviderContract helpers. bindValues fills a compiled insert statement from
 * a ContentValues in the same column order.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

/**
 * Contract for TBL_DEAL_ALERT_TYPE. The provider serves it, but nothing in the app writes or reads it yet.
 */
public final class DealAlertTypeTable extends ProviderContract implements BaseColumns {

    static final String TABLE_NAME = "TBL_DEAL_ALERT_TYPE";

    public static final String ALERT_TYPE = "ALERT_TYPE";

    /**
     * getInsertSql and bindValues both walk this array, which keeps the statement and its bindings
     * in step.
     */
    private static final String[] COLUMNS = { ALERT_TYPE };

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
