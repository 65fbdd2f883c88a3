/*
 * Describes the local store table and turns parsed StoreLocation objects into rows. createTable
 * builds the table from COLUMNS, getInsertSql and bindValues serve a compiled SQLiteStatement
 * insert, and addInsertOperation queues one insert per store for a batch of provider operations.
 * All three read the same COLUMNS array, so its order is the only column order the table and its
 * insert know.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.foodcoupons.rest.d.StoreLocation;

import java.util.ArrayList;

/**
 * Contract for TBL_STORE_LOCATION, the stores near the user that carry the product on the detail
 * screen (positions 1..11 in the order of COLUMNS).
 */
public final class StoreLocationTable extends ProviderContract implements BaseColumns {

    static final String TABLE_NAME = "TBL_STORE_LOCATION";

    /**
     * The table name appended to the shared base URI; the provider and loaders address this table
     * through it.
     */
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/" + TABLE_NAME);

    public static final String STORE_ID = "STORE_ID";
    public static final String STORE_NAME = "STORE_NAME";
    public static final String ADDRESS = "STORE_ADDRESS";
    public static final String CITY = "STORE_CITY";
    public static final String STATE = "STORE_STATE";
    public static final String ZIP_CODE = "STORE_ZIP_CODE";
    public static final String PHONE = "STORE_PHONE";
    public static final String ICON = "STORE_ICON";
    public static final String LAT = "STORE_LAT";
    public static final String LON = "STORE_LON";
    public static final String DISTANCE = "STORE_DISTANCE";

    /**
     * Changing the order here moves every cursor position and the insert statement's columns
     * together, since every builder below takes this array.
     */
    private static final String[] COLUMNS = { STORE_ID, STORE_NAME, ADDRESS, CITY, STATE, ZIP_CODE, PHONE, ICON, LAT,
            LON, DISTANCE };

    static void createTable(SQLiteDatabase db) {
        db.execSQL(buildCreateSql(TABLE_NAME, COLUMNS));
    }

    public static String getInsertSql() {
        return buildInsertSql(TABLE_NAME, COLUMNS);
    }

    /**
     * Pair with a statement from getInsertSql: both are built from COLUMNS, so the values follow
     * the statement's column order.
     */
    public static void bindValues(SQLiteStatement stmt, ContentValues values) {
        bindStrings(stmt, values, COLUMNS);
    }

    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operationList,
            StoreLocation store) {
        // Only adds to the caller's list; nothing is written until the caller applies it. Each
        // value is the string the parser read, null when the reply lacked it.
        operationList.add(ContentProviderOperation.newInsert(uri)
                .withValue(STORE_ID, store.storeId)
                .withValue(STORE_NAME, store.storeName)
                .withValue(ADDRESS, store.address)
                .withValue(CITY, store.city)
                .withValue(STATE, store.state)
                .withValue(ZIP_CODE, store.zipCode)
                .withValue(PHONE, store.phone)
                .withValue(ICON, store.icon)
                .withValue(LAT, store.lat)
                .withValue(LON, store.lon)
                .withValue(DISTANCE, store.distance)
                .build());
    }
}
