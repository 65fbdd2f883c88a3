/*
 * Names the alert-category table, its content URI and its columns, and builds the create and
 * insert SQL from COLUMNS through ProviderContract helpers. addInsertOperation queues one category
 * row for a batch, and CategoryIndexes.getCategoryName reads rows back by CATEGORY_ID.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.foodcoupons.rest.d.TitleInfo;

import java.util.ArrayList;

/**
 * Contract for TBL_SHOOPING_ALERT_CATEGORY, the shopping-alert categories: position 1 is the
 * category id, 2 its name.
 */
public final class CategoryTable extends ProviderContract implements BaseColumns {

    static final String TABLE_NAME = "TBL_SHOOPING_ALERT_CATEGORY";

    /**
     * The path segment is TABLE_NAME itself, so renaming the table also changes this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/" + TABLE_NAME);

    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String CATEGORY_NAME = "CATEGORY_NAME";

    /**
     * This order fixes the column positions readers use; inserting a column in the middle would
     * shift position 2 away from CATEGORY_NAME.
     */
    private static final String[] COLUMNS = { CATEGORY_ID, CATEGORY_NAME };

    static void createTable(SQLiteDatabase db) {
        db.execSQL(buildCreateSql(TABLE_NAME, COLUMNS));
    }

    public static String getInsertSql() {
        return buildInsertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement stmt, ContentValues values) {
        bindStrings(stmt, values, COLUMNS);
    }

    /** CategoryXmlParser puts the id in subtitle and the name in heading. */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operationList, TitleInfo category) {
        // This only queues the operation; nothing reaches the table until the caller applies the
        // list as a batch.
        operationList.add(ContentProviderOperation.newInsert(uri)
                .withValue(CATEGORY_ID, category.subtitle)
                .withValue(CATEGORY_NAME, category.heading)
                .build());
    }
}
