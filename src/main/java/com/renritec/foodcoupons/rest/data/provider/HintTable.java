/*
 * Defines TBL_SEARCH_HISTORY, a two-column text store where each row is a text plus its type, and
 * queues inserts for it. The shared ProviderContract helpers build its create and insert SQL from
 * COLUMNS.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

/**
 * Contract for TBL_SEARCH_HISTORY: position 1 is the text, DATA_TYPE tells search hints
 * ("SEARCH_HINT") from other entries.
 */
public final class HintTable extends ProviderContract implements BaseColumns {

    static final String TABLE_NAME = "TBL_SEARCH_HISTORY";

    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/" + TABLE_NAME);

    public static final String SEARCH_TEXT = "SEARCH_TEXT";
    /**
     * One table holds several kinds of entry, so a query for hints must filter on DATA_TYPE or it
     * gets every kind.
     */
    public static final String DATA_TYPE = "DATA_TYPE";

    private static final String[] COLUMNS = { SEARCH_TEXT, DATA_TYPE };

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
     * Queues one row without checking for an equal text, so calling twice with the same text and
     * type queues two inserts.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operationList, String text,
            String dataType) {
        operationList.add(ContentProviderOperation.newInsert(uri)
                .withValue(SEARCH_TEXT, text)
                .withValue(DATA_TYPE, dataType)
                .build());
    }
}
