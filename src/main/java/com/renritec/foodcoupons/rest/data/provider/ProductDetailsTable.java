/*
 * Defines a SQLite table of product detail rows, with twenty-four text columns plus an
 * autoincrement _ID, along with the code that creates, rebuilds and fills it. createTable and
 * upgradeTable manage the schema, and upgradeTable deletes all rows. getInsertSql yields a
 * statement with twenty-four placeholders, which bindValues fills from a ContentValues.
 * addInsertOperation queues a provider insert for one ProductDetail, tagged with a product type
 * the caller chooses. Both insert paths write the fixed text "GROUPBY" into the GROUPBY column,
 * not a value from the caller.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.foodcoupons.rest.data.provider.util.SqlIndexBuilder;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.d.ProductDetail;

import java.util.ArrayList;

/**
 * Contract for TBL_PRODUCT_DETAILS. All 24 data columns are text. The column order must match in
 * createTable, getInsertSql and bindValues.
 */
public final class ProductDetailsTable extends ProviderContract implements BaseColumns 
{
	/**
	 * Used only as the log tag in upgradeTable. The text is the same as in
	 * LocalDealsCategoryTable.
	 */
	private static final String TAG = "DatabaseContent";
	
	private static final String TABLE_NAME = "TBL_PRODUCT_DETAILS";

	/**
	 * BASE_URI comes from ProviderContract, and the table name becomes the last path segment,
	 * giving BASE_URI + "/TBL_PRODUCT_DETAILS".
	 */
	public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/" + TABLE_NAME);
    
    /**
     * The constants are private, but PROJECTION exposes all of them. A query that uses PROJECTION
     * returns _ID at index 0 and the data columns at indexes 1 to 24, in the same order as
     * createTable.
     */
    private static final String PICTURE_URL ="PICTURE_URL";
    private static final String ENLARGE_PICTURE_URL ="ENLARGE_PICTURE_URL";
    private static final String NEWS_OFFER_TITLE ="NEWS_OFFER_TITLE";
    private static final String NEWS_OFFER_MANU_PART_NUM ="NEWS_OFFER_MANU_PART_NUM";
    private static final String NEWS_OFFER_UPC ="NEWS_OFFER_UPC";
    private static final String DESC ="DESC";
    private static final String LATEST_OFFER_PRICE ="LATEST_OFFER_PRICE";
    private static final String NO_OF_SELLERS ="NO_OF_SELLERS";
    private static final String LATEST_OFFER_SHIPPING ="LATEST_OFFER_SHIPPING";
    private static final String LATEST_OFFER_TAX ="LATEST_OFFER_TAX";
    private static final String PRODUCT_ID ="PRODUCT_ID";
    private static final String HAS_LOCAL_OFFERS ="HAS_LOCAL_OFFERS";
    private static final String LOCAL_OFFER_ID ="LOCAL_OFFER_ID";
    private static final String NEWS_OFFER_NEWS_ID ="NEWS_OFFER_NEWS_ID";
    private static final String NEWS_OFFER_CATEGORY ="NEWS_OFFER_CATEGORY";
    private static final String SPEC ="SPEC";
    private static final String NEWS_OFFER_LINK ="NEWS_OFFER_LINK";
    private static final String NEWS_OFFER_GUID ="NEWS_OFFER_GUID";
    private static final String LINK_BACK_URL ="LINK_BACK_URL";
    private static final String LINK_BACK_TEXT ="LINK_BACK_TEXT";
    private static final String PROVIDER ="PROVIDER";
    private static final String PRODUCT_TYPE ="PRODUCT_TYPE";
    private static final String GROUPBY ="GROUPBY";
    private static final String NEWS_OFFER_SHARE_LINK ="NEWS_OFFER_SHARE_LINK";
    
    /**
     * Columns used in full projection queries
     */
    public static final String[] PROJECTION = new String[] 
    {
		ProductDetailsTable._ID,
        ProductDetailsTable.PICTURE_URL,
        ProductDetailsTable.ENLARGE_PICTURE_URL, 
        ProductDetailsTable.NEWS_OFFER_TITLE, 
        ProductDetailsTable.NEWS_OFFER_MANU_PART_NUM,
        ProductDetailsTable.NEWS_OFFER_UPC, 
        ProductDetailsTable.DESC, 
        ProductDetailsTable.LATEST_OFFER_PRICE,
        ProductDetailsTable.NO_OF_SELLERS,
        ProductDetailsTable.LATEST_OFFER_SHIPPING,
        ProductDetailsTable.LATEST_OFFER_TAX,
        ProductDetailsTable.PRODUCT_ID,
        ProductDetailsTable.HAS_LOCAL_OFFERS,
        ProductDetailsTable.LOCAL_OFFER_ID,
        ProductDetailsTable.NEWS_OFFER_NEWS_ID,
        ProductDetailsTable.NEWS_OFFER_CATEGORY,
        ProductDetailsTable.SPEC,
        ProductDetailsTable.NEWS_OFFER_LINK,
        ProductDetailsTable.NEWS_OFFER_GUID,
        ProductDetailsTable.LINK_BACK_URL,
        ProductDetailsTable.LINK_BACK_TEXT,
        ProductDetailsTable.PROVIDER,
        ProductDetailsTable.PRODUCT_TYPE,
        ProductDetailsTable.GROUPBY,
        ProductDetailsTable.NEWS_OFFER_SHARE_LINK,
	}; 
    
	// Creates a productDetails table
	static void createTable(SQLiteDatabase db) 
	{
		// The data columns are declared in the same order that getInsertSql lists them and
		// bindValues numbers them. SQLite accepts the separators here that have no space after the
		// comma.
		String tablecreate = "create table " + TABLE_NAME + " (" + _ID
		        + " integer primary key autoincrement, " + PICTURE_URL + " text, "
		        + ENLARGE_PICTURE_URL + " text, " + NEWS_OFFER_TITLE
		        + " text," + NEWS_OFFER_MANU_PART_NUM + " text, "
		        + NEWS_OFFER_UPC + " text, " + DESC + " text, "
		        + LATEST_OFFER_PRICE + " text, " + NO_OF_SELLERS + " text, "
		        + LATEST_OFFER_SHIPPING + " text, " + LATEST_OFFER_TAX + " text, "
		        + PRODUCT_ID + " text, " + HAS_LOCAL_OFFERS + " text, "
		        + LOCAL_OFFER_ID + " text, " + NEWS_OFFER_NEWS_ID + " text, "
		        + NEWS_OFFER_CATEGORY + " text, " + SPEC + " text, "
		        + NEWS_OFFER_LINK + " text, " + NEWS_OFFER_GUID + " text,"
		        + LINK_BACK_URL + " text, " + LINK_BACK_TEXT + " text, "
		        + PROVIDER + " text, " + PRODUCT_TYPE + " text, "
		        + GROUPBY + " text, " + NEWS_OFFER_SHARE_LINK + " text)";
		
		// The table has to exist before the index statement that follows runs against it.
		db.execSQL(tablecreate);
		// Runs the SQL that SqlIndexBuilder builds from the table name and _ID, once the create
		// has succeeded.
		db.execSQL(SqlIndexBuilder.buildIndexSql(TABLE_NAME, _ID));
	}
	
	// Drops and recreates the table, deleting all rows
	static void upgradeTable(SQLiteDatabase db) 
	{
	    // Without IF EXISTS, dropping a table that is absent raises an SQLException. The catch
	    // below logs it so that recreation still happens.
	    try 
	    {
	        db.execSQL("drop table " + TABLE_NAME);
	    }
	    catch(SQLException ex)
	    {
	    	// Only logs; the exception is not rethrown, so the caller never learns that the drop
	    	// failed.
	    	AppLog.error(TAG,"Inside ProductDetails table upgradeTable()", ex);
	    }
	    // Runs after the drop whether it succeeded or failed. If the table is still there, this
	    // create has no IF NOT EXISTS and throws to the caller.
	    ProductDetailsTable.createTable(db);
	}
	
	
	/**
	 * Lists the twenty-four data columns in table order with ", " between them, and leaves out _ID
	 * so SQLite assigns it. The placeholder count must stay at twenty-four so it matches the
	 * positions bindValues uses.
	 */
	public static String getInsertSql() 
    {
        StringBuffer insertSql = new StringBuffer();
        insertSql
            .append("INSERT INTO ")
            .append(TABLE_NAME)
            .append(" ( ")
            .append(PICTURE_URL)
            .append(", ")
            .append(ENLARGE_PICTURE_URL)
            .append(", ")
            .append(NEWS_OFFER_TITLE)
            .append(", ")
            .append(NEWS_OFFER_MANU_PART_NUM)
            .append(", ")
            .append(NEWS_OFFER_UPC)
            .append(", ")
            .append(DESC)
            .append(", ")
            .append(LATEST_OFFER_PRICE)
            .append(", ")
            .append(NO_OF_SELLERS)
            .append(", ")
            .append(LATEST_OFFER_SHIPPING)
            .append(", ")
            .append(LATEST_OFFER_TAX)
            .append(", ")
            .append(PRODUCT_ID)
            .append(", ")
            .append(HAS_LOCAL_OFFERS)
            .append(", ")
            .append(LOCAL_OFFER_ID)
            .append(", ")
            .append(NEWS_OFFER_NEWS_ID)
            .append(", ")
            .append(NEWS_OFFER_CATEGORY)
            .append(", ")
            .append(SPEC)
            .append(", ")
            .append(NEWS_OFFER_LINK)
            .append(", ")
            .append(NEWS_OFFER_GUID)
            .append(", ")
            .append(LINK_BACK_URL)
            .append(", ")
            .append(LINK_BACK_TEXT)
            .append(", ")
            .append(PROVIDER)
            .append(", ")
            .append(PRODUCT_TYPE)
            .append(", ")
            .append(GROUPBY)
            .append(", ")
            .append(NEWS_OFFER_SHARE_LINK)
            .append(" ) ").
            // And the VALUES
            append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        return insertSql.toString();
    }
    
    /**
     * Binds positions 1 to 24 in the order of getInsertSql, and the statement must be compiled
     * from that SQL. A missing or null value becomes "" because bindString does not take null, so
     * these columns never receive NULL through this path.
     */
    public static void bindValues(SQLiteStatement stmt, ContentValues values) 
    {
        // getAsString gives the string form of a non-String value, so a Boolean true stored under
        // HAS_LOCAL_OFFERS binds as "true".
        String strings = values.getAsString(PICTURE_URL);
        stmt.bindString(1, (null != strings ? strings : ""));

        strings = values.getAsString(ENLARGE_PICTURE_URL);
        stmt.bindString(2, (null != strings ? strings : ""));

        strings = values.getAsString(NEWS_OFFER_TITLE);
        stmt.bindString(3, (null != strings ? strings : ""));

        strings = values.getAsString(NEWS_OFFER_MANU_PART_NUM);
        stmt.bindString(4, (null != strings ? strings : ""));
        
        strings = values.getAsString(NEWS_OFFER_UPC);
        stmt.bindString(5, (null != strings ? strings : ""));

        strings = values.getAsString(DESC);
        stmt.bindString(6, (null != strings ? strings : ""));

        strings = values.getAsString(LATEST_OFFER_PRICE);
        stmt.bindString(7, (null != strings ? strings : ""));
        
        strings = values.getAsString(NO_OF_SELLERS);
        stmt.bindString(8, (null != strings ? strings : ""));
        
        strings = values.getAsString(LATEST_OFFER_SHIPPING);
        stmt.bindString(9, (null != strings ? strings : ""));
        
        strings = values.getAsString(LATEST_OFFER_TAX);
        stmt.bindString(10, (null != strings ? strings : ""));
        
        strings = values.getAsString(PRODUCT_ID);
        stmt.bindString(11, (null != strings ? strings : ""));
        
        strings = values.getAsString(HAS_LOCAL_OFFERS);
        stmt.bindString(12, (null != strings ? strings : ""));
        
        strings = values.getAsString(LOCAL_OFFER_ID);
        stmt.bindString(13, (null != strings ? strings : ""));
        
        strings = values.getAsString(NEWS_OFFER_NEWS_ID);
        stmt.bindString(14, (null != strings ? strings : ""));
        
        strings = values.getAsString(NEWS_OFFER_CATEGORY);
        stmt.bindString(15, (null != strings ? strings : ""));
        
        strings = values.getAsString(SPEC);
        stmt.bindString(16, (null != strings ? strings : ""));
        
        strings = values.getAsString(NEWS_OFFER_LINK);
        stmt.bindString(17, (null != strings ? strings : ""));
        
        strings = values.getAsString(NEWS_OFFER_GUID);
        stmt.bindString(18, (null != strings ? strings : ""));
        
        strings = values.getAsString(LINK_BACK_URL);
        stmt.bindString(19, (null != strings ? strings : ""));
        
        strings = values.getAsString(LINK_BACK_TEXT);
        stmt.bindString(20, (null != strings ? strings : ""));
        
        strings = values.getAsString(PROVIDER);
        stmt.bindString(21, (null != strings ? strings : ""));
        
        strings = values.getAsString(PRODUCT_TYPE);
        stmt.bindString(22, (null != strings ? strings : ""));
        
        // Position 23 does not read from values. It binds the column-name constant itself, so
        // every row inserted through this statement holds the text "GROUPBY" in that column. This
        // matches what addInsertOperation stores.
        strings = GROUPBY;
        stmt.bindString(23, (null != strings ? strings : ""));
        
        strings = values.getAsString(NEWS_OFFER_SHARE_LINK);
        // Position 24 is the last placeholder. Adding a column means adding a 25th "?" in
        // getInsertSql and a new column in createTable.
        stmt.bindString(24, (null != strings ? strings : ""));
    }
	
	/**
	 * Only builds one insert and appends it; nothing is written until the caller applies
	 * operationList. producttype is stored as given under PRODUCT_TYPE, so one ProductDetail can
	 * be queued several times under different types. GROUPBY always receives its own name as its
	 * value.
	 */
	public static void addInsertOperation(Uri uri, 
        ArrayList<ContentProviderOperation> operationList,
        ProductDetail product, String producttype) 
	{
    	
		ContentProviderOperation.Builder builder = 
            ContentProviderOperation.newInsert(uri);
		
        // The mapping pairs headerTitle with NEWS_OFFER_CATEGORY, bottomBarUrl and bottomBarText
        // with the LINK_BACK columns, providerName with PROVIDER, and shareText with
        // NEWS_OFFER_SHARE_LINK. HAS_LOCAL_OFFERS is concatenated with "" so that its text form is
        // stored, whatever its type.
        builder.withValue(PICTURE_URL, product.imageUrl)
            .withValue(ENLARGE_PICTURE_URL, product.displayImageUrl)
            .withValue(NEWS_OFFER_TITLE, product.title)
            .withValue(NEWS_OFFER_MANU_PART_NUM, product.manufacturerPartNumber)
            .withValue(NEWS_OFFER_UPC, product.upc)
            .withValue(DESC, product.description)
            .withValue(LATEST_OFFER_PRICE, product.price)
            .withValue(NO_OF_SELLERS, product.sellerCount)
            .withValue(LATEST_OFFER_SHIPPING, product.latestOfferShipping)
            .withValue(LATEST_OFFER_TAX, product.latestOfferTax)
            .withValue(PRODUCT_ID, product.productId)
            .withValue(HAS_LOCAL_OFFERS,  ""+ product.hasLocalOffers)
            .withValue(LOCAL_OFFER_ID, product.localOfferId)
            .withValue(NEWS_OFFER_NEWS_ID, product.newsId)
            .withValue(NEWS_OFFER_CATEGORY, product.headerTitle)
            .withValue(SPEC, product.spec)
            .withValue(NEWS_OFFER_LINK, product.link)
            .withValue(NEWS_OFFER_GUID, product.guid)
            .withValue(LINK_BACK_URL, product.bottomBarUrl)
            .withValue(LINK_BACK_TEXT, product.bottomBarText)
            .withValue(PROVIDER, product.providerName)
            .withValue(PRODUCT_TYPE, producttype)
            .withValue(GROUPBY, GROUPBY)
            .withValue(NEWS_OFFER_SHARE_LINK, product.shareText );

        // Each call adds exactly one operation, so the list grows by one row for every product
        // passed in.
        operationList.add(builder.build());
		
    }

}
