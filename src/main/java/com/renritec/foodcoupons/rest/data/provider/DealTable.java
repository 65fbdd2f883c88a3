/*
 * Defines TBL_DEAL, where every category feed's deals are stored, and maps a CouponItem into an
 * insert operation with one field per column. COLUMNS drives table creation, the insert SQL and
 * statement binding alike, so its order is the position order readers index into. Rows carry
 * DEAL_CATEGORY_ID, so one table holds every feed, each told apart by its position in the category
 * list.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.foodcoupons.rest.d.CouponItem;

import java.util.ArrayList;

/**
 * Contract for TBL_DEAL, the deals of every category feed. DEAL_CATEGORY_ID is the feed's
 * position. Positions (full projection): 5 shipping, 6 date, 10 sale price, 11 vendor, 13 title,
 * 21 category id, 22 sub category id, 23 original price are read by DealsViewHolder.
 */
public final class DealTable extends ProviderContract implements BaseColumns {

    static final String TABLE_NAME = "TBL_DEAL";

    /**
     * There is one URI for all feeds; a single feed's rows are those whose DEAL_CATEGORY_ID
     * matches its position.
     */
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/" + TABLE_NAME);

    /**
     * Holds CouponItem.listIndex, the feed position, not the deal's own category id, which goes to
     * ITEM_CATEGORY_ID.
     */
    public static final String DEAL_CATEGORY_ID = "DEAL_CATEGORY_ID";
    public static final String LINK = "DEAL_LINK";
    public static final String CONTENT = "DEAL_CONTENT";
    public static final String PICTURE = "DEAL_PICTURE";
    public static final String SHIPPING = "DEAL_SHIPPING";
    public static final String PUB_DATE = "DEAL_PUB_DATE";
    public static final String BRAND = "DEAL_BRAND";
    public static final String CATEGORY = "DEAL_CATEGORY";
    public static final String SHORT_TITLE = "DEAL_SHORT_TITLE";
    public static final String SALE_PRICE = "DEAL_SALE_PRICE";
    public static final String VENDOR = "DEAL_VENDOR";
    public static final String NEWS_ID = "DEAL_NEWS_ID";
    public static final String TITLE = "DEAL_TITLE";
    public static final String REBATE_AMOUNT = "DEAL_REBATE_AMOUNT";
    public static final String REBATE_URL = "DEAL_REBATE_URL";
    public static final String REBATE_EXPIRATION = "DEAL_REBATE_EXPIRATION";
    public static final String EXPIRATION_DATE = "DEAL_EXPIRATION_DATE";
    public static final String MANU_PART_NUMBER = "DEAL_MANU_PART_NUMBER";
    public static final String COUPON_CODE = "DEAL_COUPON_CODE";
    public static final String GUID = "DEAL_GUID";
    /**
     * The deal's own category and subcategory ids are kept apart from DEAL_CATEGORY_ID.
     */
    public static final String ITEM_CATEGORY_ID = "DEAL_ITEM_CATEGORY_ID";
    public static final String ITEM_SUB_CATEGORY_ID = "DEAL_ITEM_SUB_CATEGORY_ID";
    public static final String ORIGINAL_PRICE = "DEAL_ORIGINAL_PRICE";
    public static final String VENDOR_ID = "DEAL_VENDOR_ID";
    public static final String PICTURE_LARGE = "DEAL_PICTURE_LARGE";

    // Positions 1..25 in this order
    private static final String[] COLUMNS = { DEAL_CATEGORY_ID, LINK, CONTENT, PICTURE, SHIPPING, PUB_DATE, BRAND,
            CATEGORY, SHORT_TITLE, SALE_PRICE, VENDOR, NEWS_ID, TITLE, REBATE_AMOUNT, REBATE_URL, REBATE_EXPIRATION,
            EXPIRATION_DATE, MANU_PART_NUMBER, COUPON_CODE, GUID, ITEM_CATEGORY_ID, ITEM_SUB_CATEGORY_ID,
            ORIGINAL_PRICE, VENDOR_ID, PICTURE_LARGE };

    /**
     * DatabaseHelper.onCreate calls this; DatabaseHelper has no upgrade step for TBL_DEAL, so a
     * change to COLUMNS reaches only new databases.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL(buildCreateSql(TABLE_NAME, COLUMNS));
    }

    /**
     * Returns insert SQL over all 25 columns in COLUMNS order; pair it with bindValues, which
     * binds in the same order.
     */
    public static String getInsertSql() {
        return buildInsertSql(TABLE_NAME, COLUMNS);
    }

    /**
     * Binding walks COLUMNS, so the statement passed in must be the one built by getInsertSql.
     */
    public static void bindValues(SQLiteStatement stmt, ContentValues values) {
        bindStrings(stmt, values, COLUMNS);
    }

    /**
     * Values are keyed by column name, so the order of the withValue calls does not matter; the
     * table's column order comes only from COLUMNS.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operationList, CouponItem deal) {
        // ITEM_SUB_CATEGORY_ID gets the int as text, so 7 becomes "7". Nothing queued here is
        // applied until the caller runs the batch.
        operationList.add(ContentProviderOperation.newInsert(uri)
                .withValue(DEAL_CATEGORY_ID, deal.listIndex)
                .withValue(LINK, deal.link)
                .withValue(CONTENT, deal.content)
                .withValue(PICTURE, deal.picture)
                .withValue(SHIPPING, deal.shipping)
                .withValue(PUB_DATE, deal.pubDate)
                .withValue(BRAND, deal.brand)
                .withValue(CATEGORY, deal.category)
                .withValue(SHORT_TITLE, deal.shortTitle)
                .withValue(SALE_PRICE, deal.salePrice)
                .withValue(VENDOR, deal.vendor)
                .withValue(NEWS_ID, deal.newsId)
                .withValue(TITLE, deal.title)
                .withValue(REBATE_AMOUNT, deal.rebateAmount)
                .withValue(REBATE_URL, deal.rebateURL)
                .withValue(REBATE_EXPIRATION, deal.rebateExpiration)
                .withValue(EXPIRATION_DATE, deal.expirationDate)
                .withValue(MANU_PART_NUMBER, deal.manuPartNumber)
                .withValue(COUPON_CODE, deal.couponCode)
                .withValue(GUID, deal.guid)
                .withValue(ITEM_CATEGORY_ID, deal.categoryID)
                .withValue(ITEM_SUB_CATEGORY_ID, "" + deal.subCategoryID)
                .withValue(ORIGINAL_PRICE, deal.originalPrice)
                .withValue(VENDOR_ID, deal.vendorID)
                .withValue(PICTURE_LARGE, deal.pictureLarge)
                .build());
    }
}
