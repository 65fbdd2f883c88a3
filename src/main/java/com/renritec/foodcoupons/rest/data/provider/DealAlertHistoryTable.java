/*
 * Describes the deal alert history table: its name, content URI, column names, the SQL that
 * creates and indexes it, and the insert statement and binder that DatabaseProvider.bulkInsert
 * uses for code 24. getInsertSql and bindValues must agree on the six placeholder positions, and
 * createTable's column order matches COLUMNS.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.data.provider.util.SqlIndexBuilder;

public final class DealAlertHistoryTable extends ProviderContract implements BaseColumns {

    public static final String TABLE_NAME = "TBL_DEAL_ALERT_HISTORY";
    
    /**
     * Resolves to BASE_URI followed by /TBL_DEAL_ALERT_HISTORY, the path that URI_MATCHER maps to
     * code 24.
     */
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/" + TABLE_NAME);
    
    // Column names

    public static final String ALERT_HISTORY_ID = "alertHistoryID";
    public static final String ALERT_TYPE = "alertType";
    public static final String KEYWORD = "keyword";
    public static final String PRICE = "price";
    public static final String IS_DELETED = "isDeleted";
    public static final String NEWS_ID = "newsID"; 

    /**
     * _ID first, then the six columns in createTable order, so a query with this projection
     * returns them at cursor positions 0 to 6.
     */
    public static final String[] COLUMNS = {
        _ID,
        ALERT_HISTORY_ID,
        ALERT_TYPE,
        KEYWORD,
        PRICE,
        IS_DELETED,
        NEWS_ID
    };
    
    static void createTable(final SQLiteDatabase db) {
        db.execSQL(
                "create table " + TABLE_NAME + " (" +
                        DealAlertHistoryTable._ID + " integer primary key autoincrement, " +
                        ALERT_HISTORY_ID + " integer, " +
                        ALERT_TYPE + " text, " +
                        KEYWORD + " text, " +
                        PRICE + " real, " +
                        IS_DELETED + " integer, " +
                        NEWS_ID + " integer" +
                        ");");
        
        // Index on alertHistoryID
        db.execSQL(SqlIndexBuilder.buildIndexSql(TABLE_NAME, ALERT_HISTORY_ID));
    }
    
    /**
     * Drops this table and creates it again.
     */
    static void upgradeTable(final SQLiteDatabase db) {
        
        try {
            // A failure here, such as a missing table, is only logged, so createTable still runs;
            // existing rows are lost either way.
            db.execSQL("drop table " + TABLE_NAME);
        } catch (SQLException ex) {
            AppLog.error("DatabaseContent", "Inside DealAlertHistory table upgradeTable()", ex);
        }
        DealAlertHistoryTable.createTable(db);
        
    }
    
    // Insert Sql

    public static String getInsertSql() {
        final StringBuffer sb = new StringBuffer();

        // _id is left out so autoincrement assigns it; placeholders 1 to 6 follow the column order
        // written here.
        sb.append("INSERT INTO ").append(TABLE_NAME).append(" ( ")
                .append(ALERT_HISTORY_ID).append(", ")
                .append(ALERT_TYPE).append(", ")
                .append(KEYWORD).append(", ")
                .append(PRICE).append(", ")
                .append(IS_DELETED).append(", ")
                .append(NEWS_ID).append(" ) ")
                .append(" VALUES (?, ?, ?, ?, ?, ?)");

        return sb.toString();
    }

    /**
     * The integer and price fields are unboxed directly, so a missing ALERT_HISTORY_ID, PRICE,
     * IS_DELETED or NEWS_ID throws NullPointerException, while the two text fields fall back to an
     * empty string.
     */
    public static void bindValues(final SQLiteStatement stmt, final ContentValues values) {
        stmt.bindLong(1, values.getAsInteger(ALERT_HISTORY_ID).intValue());
        
        String val = values.getAsString(ALERT_TYPE);
        stmt.bindString(2, (val == null) ? "" : val);

        val = values.getAsString(KEYWORD);
        stmt.bindString(3, (val == null) ? "" : val);

        stmt.bindDouble(4, values.getAsDouble(PRICE).doubleValue());
        stmt.bindLong(5, values.getAsInteger(IS_DELETED).intValue());
        stmt.bindLong(6, values.getAsInteger(NEWS_ID).intValue());
    }
    
}
