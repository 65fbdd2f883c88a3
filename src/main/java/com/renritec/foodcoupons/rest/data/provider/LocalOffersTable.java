/*
 * Defines TBL_PRODUCT_OFFERS, one table for all three kinds of offer on a product, and copies a
 * LocalOffer into a queued insert. Each kind fills its own columns, and readers index columns by
 * position, so COLUMNS is padded with ten spare names to keep every named column at the position
 * readers expect. COLUMNS also drives table creation, the insert SQL and binding.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.foodcoupons.rest.d.LocalOffer;

import java.util.ArrayList;

/**
 * Contract for TBL_PRODUCT_OFFERS, the offers of the product on the detail screen. OFFERS_PRIORITY
 * (position 32) is "a" for deals, "b" for online sellers, "z" for local stores; LO_QUALITY orders
 * each group. The screen and its view holders read by position (full projection): b rows 3 price,
 * 4 base price, 7 reviews, 11 seller url; a rows 14 title, 15 short title, 18 buy url, 19 icon,
 * 20 shipping, 22 expiration, 23 publish date, 24 category, 26 sale price, 27 description; z rows
 * 29 store id, 30 store icon, 31 store name, 33 store count, 34 store price. The LO_SPARE columns
 * only hold those positions.
 */
public final class LocalOffersTable extends ProviderContract implements BaseColumns {

    static final String TABLE_NAME = "TBL_PRODUCT_OFFERS";

    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/" + TABLE_NAME);

    /**
     * SELLER_NAME and SELLER_LOGO, at positions 1 and 2, are written from the offer but lie
     * outside the positions readers index.
     */
    public static final String SELLER_NAME = "LO_SELLER_NAME";
    public static final String SELLER_LOGO = "LO_SELLER_LOGO";
    public static final String PRICE = "LO_PRICE";
    public static final String BASE_PRICE = "LO_BASE_PRICE";
    /**
     * PRODUCT_ID at position 5 holds the offer's productId, which links the row to one product.
     */
    public static final String PRODUCT_ID = "LO_PRODUCT_ID";
    public static final String LO_QUALITY = "LO_QUALITY";
    public static final String REVIEW_COUNT = "LO_REVIEW_COUNT";
    public static final String SELLER_URL = "LO_SELLER_URL";
    public static final String TITLE = "LO_TITLE";
    public static final String SHORT_TITLE = "LO_SHORT_TITLE";
    public static final String BUY_URL = "LO_BUY_URL";
    public static final String ICON_URL = "LO_ICON_URL";
    public static final String SHIPPING = "LO_SHIPPING";
    public static final String EXPIRATION_DATE = "LO_EXPIRATION_DATE";
    public static final String PUB_DATE = "LO_PUB_DATE";
    public static final String CATEGORY = "LO_CATEGORY";
    public static final String SALE_PRICE = "LO_SALE_PRICE";
    public static final String DESCRIPTION = "LO_DESCRIPTION";
    public static final String STORE_ID = "LO_STORE_ID";
    public static final String STORE_ICON = "LO_STORE_ICON";
    public static final String STORE_NAME = "LO_STORE_NAME";
    /**
     * OFFERS_PRIORITY sits at position 32, among the store columns. Sorting on it as plain text
     * puts "a" before "b" before "z", so deals come first, then sellers, then stores.
     */
    public static final String OFFERS_PRIORITY = "OFFERS_PRIORITY";
    public static final String STORE_COUNT = "LO_STORE_COUNT";
    public static final String STORE_PRICE = "LO_STORE_PRICE";

    // Positions 1..34 in this order
    private static final String[] COLUMNS = { SELLER_NAME, SELLER_LOGO, PRICE, BASE_PRICE, PRODUCT_ID, LO_QUALITY,
            REVIEW_COUNT, "LO_SPARE8", "LO_SPARE9", "LO_SPARE10", SELLER_URL, "LO_SPARE12", "LO_SPARE13", TITLE,
            SHORT_TITLE, "LO_SPARE16", "LO_SPARE17", BUY_URL, ICON_URL, SHIPPING, "LO_SPARE21", EXPIRATION_DATE,
            PUB_DATE, CATEGORY, "LO_SPARE25", SALE_PRICE, DESCRIPTION, "LO_SPARE28", STORE_ID, STORE_ICON, STORE_NAME,
            OFFERS_PRIORITY, STORE_COUNT, STORE_PRICE };

    /**
     * Creates the table with all 34 names, spares included; DatabaseHelper has no upgrade step for
     * this table, so new columns reach only fresh databases.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL(buildCreateSql(TABLE_NAME, COLUMNS));
    }

    /**
     * The insert SQL lists all 34 columns, spares included, in the order bindValues binds them.
     */
    public static String getInsertSql() {
        return buildInsertSql(TABLE_NAME, COLUMNS);
    }

    /**
     * addInsertOperation never sets a spare column, so values built the same way carry no key for
     * the ten spare positions.
     */
    public static void bindValues(SQLiteStatement stmt, ContentValues values) {
        bindStrings(stmt, values, COLUMNS);
    }

    /**
     * Copies all 24 named fields whatever the priority, so a row carries whatever the LocalOffer
     * held, and readers pick columns by OFFERS_PRIORITY. Values are keyed by name and applied only
     * when the caller runs the batch.
     */
    public static void addInsertOperation(Uri uri, ArrayList<ContentProviderOperation> operationList, LocalOffer offer) {
        operationList.add(ContentProviderOperation.newInsert(uri)
                .withValue(SELLER_NAME, offer.sellerName)
                .withValue(SELLER_LOGO, offer.sellerLogo)
                .withValue(PRICE, offer.price)
                .withValue(BASE_PRICE, offer.basePrice)
                .withValue(PRODUCT_ID, offer.productId)
                .withValue(LO_QUALITY, offer.quality)
                .withValue(REVIEW_COUNT, offer.reviewCount)
                .withValue(SELLER_URL, offer.sellerUrl)
                .withValue(TITLE, offer.title)
                .withValue(SHORT_TITLE, offer.shortTitle)
                .withValue(BUY_URL, offer.buyUrl)
                .withValue(ICON_URL, offer.iconUrl)
                .withValue(SHIPPING, offer.shipping)
                .withValue(EXPIRATION_DATE, offer.expirationDate)
                .withValue(PUB_DATE, offer.pubDate)
                .withValue(CATEGORY, offer.category)
                .withValue(SALE_PRICE, offer.salePrice)
                .withValue(DESCRIPTION, offer.description)
                .withValue(STORE_ID, offer.storeId)
                .withValue(STORE_ICON, offer.storeIcon)
                .withValue(STORE_NAME, offer.storeName)
                .withValue(OFFERS_PRIORITY, offer.priority)
                .withValue(STORE_COUNT, offer.storeCount)
                .withValue(STORE_PRICE, offer.storePrice)
                .build());
    }
}
