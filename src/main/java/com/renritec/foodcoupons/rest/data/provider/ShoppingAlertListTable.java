/*
 * Defines TBL_SHOPPING_ALERT_LIST, which keeps one row per user alert, and maps a ShoppingAlert
 * into a queued insert. COLUMNS sets each column's position and drives the create SQL, the insert
 * SQL and statement binding, so reordering it moves every position readers rely on. Every column
 * name carries the SHOPPING_ALERT_LIST_ prefix, keeping them distinct from like-named columns in
 * other tables.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.foodcoupons.rest.d.ShoppingAlert;

import java.util.ArrayList;

/**
 * Contract for TBL_SHOPPING_ALERT_LIST, the user's shopping alerts (positions 1..12 in the order
 * of COLUMNS).
 */
public final class ShoppingAlertListTable extends ProviderContract implements BaseColumns {

    static final String TABLE_NAME = "TBL_SHOPPING_ALERT_LIST";

    /**
     * As with the other contracts, the last path segment is TABLE_NAME.
     */
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/" + TABLE_NAME);

    /**
     * ALERT_ID at position 1 takes ShoppingAlert.alertId; nothing here makes it unique, so the
     * same alert inserted twice gives two rows.
     */
    public static final String ALERT_ID = "SHOPPING_ALERT_LIST_ALERT_ID";
    public static final String KEYWORD = "SHOPPING_ALERT_LIST_KEYWORD";
    public static final String CATEGORY = "SHOPPING_ALERT_LIST_CATEGORY";
    public static final String PRICE = "SHOPPING_ALERT_LIST_PRICE";
    /**
     * The three ON_STATUS columns store the alert's status strings unchanged, with no conversion
     * to booleans in this class.
     */
    public static final String EMAIL_ON_STATUS = "SHOPPING_ALERT_LIST_EMAIL_ON_STATUS";
    public static final String PUSH_ON_STATUS = "SHOPPING_ALERT_LIST_PUSH_ON_STATUS";
    public static final String ALERT_TYPE = "SHOPPING_ALERT_LIST_ALERT_TYPE";
    public static final String CREATE_DATE = "SHOPPING_ALERT_LIST_CREATE_DATE";
    public static final String IMAGE_URL = "SHOPPING_ALERT_LIST_IMAGE_URL";
    public static final String LOCALDEALS_ON_STATUS = "SHOPPING_ALERT_LIST_LOCALDEALS_ON_STATUS";
    public static final String UPC = "SHOPPING_ALERT_LIST_UPC";
    public static final String MANU_PART_NUMBER = "SHOPPING_ALERT_LIST_MANU_PART_NUMBER";

    private static final String[] COLUMNS = { ALERT_ID, KEYWORD, CATEGORY, PRICE, EMAIL_ON_STATUS, PUSH_ON_STATUS,
            ALERT_TYPE, CREATE_DATE, IMAGE_URL, LOCALDEALS_ON_STATUS, UPC, MANU_PART_NUMBER };

    /**
     * DatabaseHelper.onCreate calls this, and there is no upgrade step for this table, so existing
     * databases keep their first layout.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL(buildCreateSql(TABLE_NAME, COLUMNS));
    }

    public static String getInsertSql() {
        return buildInsertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement stmt, ContentValues values) {
        bindStrings(stmt, values, COLUMNS);
    }

    /**
     * Values go in keyed by column name and run only when the caller applies the batch;
     * alertCreateDate lands in CREATE_DATE.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operationList,
            ShoppingAlert alert) {
        operationList.add(ContentProviderOperation.newInsert(uri)
                .withValue(ALERT_ID, alert.alertId)
                .withValue(KEYWORD, alert.keyword)
                .withValue(CATEGORY, alert.category)
                .withValue(PRICE, alert.price)
                .withValue(EMAIL_ON_STATUS, alert.emailOnStatus)
                .withValue(PUSH_ON_STATUS, alert.pushOnStatus)
                .withValue(ALERT_TYPE, alert.alertType)
                .withValue(CREATE_DATE, alert.alertCreateDate)
                .withValue(IMAGE_URL, alert.imageURL)
                .withValue(LOCALDEALS_ON_STATUS, alert.localDealsOnStatus)
                .withValue(UPC, alert.upc)
                .withValue(MANU_PART_NUMBER, alert.manuPartNumber)
                .build());
    }
}
