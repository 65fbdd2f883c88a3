/*
 * Defines TBL_HISTORY, which keeps every kind of history entry in one table told apart by
 * HISTORY_TYPE, and turns a HistoryItem into a queued insert. COLUMNS fixes the creation order,
 * the insert SQL and the statement binding, and so the positions readers use. Rows are only
 * appended here; nothing in this class deletes or updates them.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.foodcoupons.rest.d.HistoryItem;

import java.util.ArrayList;

/**
 * Contract for TBL_HISTORY, the scan and visit history. HistoryFragment and SwipeViewHolder read
 * the columns by position (full projection): 2 item id, 4 title, 5 image, 6 price, 7 short title,
 * 8 category, 9 publish date, 10 expiration, 11 shipping, 12 content, 13 link, 14 part number,
 * 17 vendor, 18 wish type, 19 sellers, 20 scan code, 21 history type.
 */
public final class HistoryContract extends ProviderContract implements BaseColumns {

    /**
     * The table name also forms the last segment of CONTENT_URI.
     */
    static final String TABLE_NAME = "TBL_HISTORY";

    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/" + TABLE_NAME);

    /**
     * Position 1 holds HistoryItem.historyId; position 2, HISTORY_ITEM_ID, holds its newsId, the
     * id readers use.
     */
    public static final String HISTORY_ID = "HISTORY_ID";
    public static final String HISTORY_ITEM_ID = "HISTORY_ITEM_ID";
    public static final String CREATION_DATE = "CREATION_DATE";
    public static final String HISTORY_TITLE = "HISTORY_TITLE";
    /**
     * IMAGE_URL is filled from HistoryItem.picture and PRICE from salePrice, so field and column
     * names differ.
     */
    public static final String IMAGE_URL = "IMAGE_URL";
    public static final String PRICE = "PRICE";
    public static final String SHORT_TITLE = "SHORT_TITLE";
    public static final String CATEGORY = "CATEGORY";
    public static final String PUB_DATE = "PUB_DATE";
    public static final String EXPIRATION_DATE = "EXPIRATION_DATE";
    public static final String SHIPPING = "SHIPPING";
    public static final String CONTENT = "CONTENT";
    public static final String LINK = "LINK";
    public static final String MANU_PART_NUMBER = "MANU_PART_NUMBER";
    /**
     * BRAND and GUID, at positions 15 and 16, are written but fall outside the positions listed
     * for readers.
     */
    public static final String BRAND = "BRAND";
    public static final String GUID = "GUID";
    public static final String VENDOR = "VENDOR";
    public static final String WISH_TYPE = "WISH_TYPE";
    public static final String NUM_OF_SELLER = "NUM_OF_SELLER";
    public static final String SCAN_CODE = "SCAN_CODE";
    /**
     * Position 21 holds HistoryItem.whichHistory, such as "WishHistory", which tells one kind of
     * entry from another.
     */
    public static final String HISTORY_TYPE = "HISTORY_TYPE";

    // Positions 1..21 in this order
    private static final String[] COLUMNS = { HISTORY_ID, HISTORY_ITEM_ID, CREATION_DATE, HISTORY_TITLE, IMAGE_URL,
            PRICE, SHORT_TITLE, CATEGORY, PUB_DATE, EXPIRATION_DATE, SHIPPING, CONTENT, LINK, MANU_PART_NUMBER, BRAND,
            GUID, VENDOR, WISH_TYPE, NUM_OF_SELLER, SCAN_CODE, HISTORY_TYPE };

    /**
     * DatabaseHelper.onCreate calls this, and DatabaseHelper has no upgrade step for TBL_HISTORY,
     * so a change to COLUMNS reaches only new databases.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL(buildCreateSql(TABLE_NAME, COLUMNS));
    }

    /**
     * Uses the same column order as bindValues, so use the two together.
     */
    public static String getInsertSql() {
        return buildInsertSql(TABLE_NAME, COLUMNS);
    }

    public static void bindValues(SQLiteStatement stmt, ContentValues values) {
        bindStrings(stmt, values, COLUMNS);
    }

    /**
     * Builds one insert per HistoryItem; the field-to-column mapping, not call order, decides
     * where each value lands, so item.numOfSellers goes to NUM_OF_SELLER at position 19. Nothing
     * is written until the caller applies the list.
     */
    public static void addHistoryOperation(Uri uri, ArrayList<ContentProviderOperation> operationList, HistoryItem item) {
        operationList.add(ContentProviderOperation.newInsert(uri)
                .withValue(HISTORY_ID, item.historyId)
                .withValue(HISTORY_ITEM_ID, item.newsId)
                .withValue(CREATION_DATE, item.creationDate)
                .withValue(HISTORY_TITLE, item.title)
                .withValue(IMAGE_URL, item.picture)
                .withValue(PRICE, item.salePrice)
                .withValue(SHORT_TITLE, item.shortTitle)
                .withValue(CATEGORY, item.category)
                .withValue(PUB_DATE, item.pubDate)
                .withValue(EXPIRATION_DATE, item.expirationDate)
                .withValue(SHIPPING, item.shipping)
                .withValue(CONTENT, item.content)
                .withValue(LINK, item.link)
                .withValue(MANU_PART_NUMBER, item.manuPartNumber)
                .withValue(BRAND, item.brand)
                .withValue(GUID, item.guid)
                .withValue(VENDOR, item.vendor)
                .withValue(WISH_TYPE, item.wishType)
                .withValue(NUM_OF_SELLER, item.numOfSellers)
                .withValue(SCAN_CODE, item.scanCode)
                .withValue(HISTORY_TYPE, item.whichHistory)
                .build());
    }
}
