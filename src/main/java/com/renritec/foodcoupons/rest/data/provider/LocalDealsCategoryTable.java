/*
 * Defines a SQLite table of local deal rows and the two ways rows are prepared for it. createTable
 * and upgradeTable build or rebuild the table, and upgradeTable throws away every stored row.
 * getInsertSql and bindValues work as a pair: the SQL is compiled into a SQLiteStatement, and
 * bindValues fills its nineteen placeholders from a ContentValues keyed by the column-name
 * constants. addInsertOperation instead turns one LocalDeal into a queued provider insert for a
 * Uri the caller supplies, keyed by those same constants.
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
import com.renritec.foodcoupons.rest.d.LocalDeal;

import java.util.ArrayList;

/**
 * Contract for TBL_LOCAL_DEALS_CATEGORY. Every data column is stored as text. The column order
 * must match in createTable, getInsertSql and bindValues.
 */
public final class LocalDealsCategoryTable extends ProviderContract implements BaseColumns 
{
	/**
	 * Used only as the log tag in upgradeTable. ProductDetailsTable uses the same text, so
	 * messages from both tables appear under one tag.
	 */
	private static final String TAG = "DatabaseContent";
	
	private static final String TABLE_NAME = "TBL_LOCAL_DEALS_CATEGORY";

	/**
	 * BASE_URI comes from ProviderContract, and the table name becomes the last path segment,
	 * giving BASE_URI + "/TBL_LOCAL_DEALS_CATEGORY".
	 */
	public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/" + TABLE_NAME);
	
	/**
	 * These column names are private, so other classes cannot refer to the constants. They reach
	 * these columns through the methods here, which map LocalDeal fields and ContentValues keys
	 * onto them.
	 */
	private static final String LOCAL_DEALS_CATEGORY_ID ="LOCAL_DEALS_CATEGORY_ID";
	private static final String STORE_NAME ="LOCAL_DEALS_STORE_NAME";
	private static final String TITLE ="LOCAL_DEALS_TITLE";
	private static final String DESCRIPTION ="LOCAL_DEALS_DESCRIPTION";
	private static final String EXPIRY_DATE ="LOCAL_DEALS_EXPIRY_DATE";
	private static final String DEALS_ID ="LOCAL_DEALS_DEALS_ID";
	private static final String URL ="LOCAL_DEALS_URL";
	private static final String PICTURE ="LOCAL_DEALS_PICTURE";
	private static final String COUNT ="LOCAL_DEALS_COUNT";
	private static final String INDEX ="LOCAL_DEALS_INDEX";
	private static final String LOGO ="LOCAL_DEALS_LOGO";
	private static final String LINK ="LOCAL_DEALS_LINK";
	private static final String KEY ="LOCAL_DEALS_KEY";
	private static final String SAVE_TEXT ="LOCAL_DEALS_SAVE_TEXT";
	private static final String COUPON_CODE ="LOCAL_DEALS_COUPON_CODE";
	private static final String LAT ="LOCAL_DEALS_LAT";
	private static final String LON ="LOCAL_DEALS_LON";
	private static final String DISTANCE ="LOCAL_DEALS_DISTANCE";
	private static final String PROVIDER ="LOCAL_DEALS_PROVIDER";
	
	
	
	
	// Creates a local deals table
	static void createTable(SQLiteDatabase db) 
	{
	    // The 19 data columns are declared in the same order that getInsertSql lists them and
	    // bindValues numbers them. Adding or moving a column means changing all three together.
	    String tablecreate = "create table " + TABLE_NAME + " (" + _ID
	            + " integer primary key autoincrement, " + LOCAL_DEALS_CATEGORY_ID
	            + " text, " + STORE_NAME + " text, " + TITLE
	            + " text, " + DESCRIPTION + " text, "
	            + EXPIRY_DATE + " text, "+ DEALS_ID + " text, "+ URL + " text, "+ PICTURE + " text, "
	            + COUNT + " text, "+ INDEX + " text, "+ LOGO + " text, "+ LINK + " text, " 
	            + KEY + " text, " + SAVE_TEXT + " text, "+ COUPON_CODE + " text, " + LAT + " text, "
	            + LON + " text, " + DISTANCE + " text, " + PROVIDER + " text" + ");";
	    		
        // The table must exist before the next statement runs against it, so these two calls
        // cannot swap places.
        db.execSQL(tablecreate);
        // Runs the SQL that SqlIndexBuilder builds from the table name and _ID, once the table has
        // been created.
        db.execSQL(SqlIndexBuilder.buildIndexSql(TABLE_NAME, _ID));
	}

	// Drops and recreates the table, deleting all rows
	static void upgradeTable(SQLiteDatabase db) 
	{
	    // The drop has no IF EXISTS, so SQLite raises an SQLException when the table is absent,
	    // for example on a database that never had it. The catch logs that case and lets
	    // recreation go ahead.
	    try 
	    {
	        db.execSQL("drop table " + TABLE_NAME);
	    }
	    catch(SQLException ex)
	    {
	    	AppLog.error(TAG,"Inside Localdealscategory table upgradeTable()", ex);
	    }
	    // Runs whether or not the drop succeeded. If the table is still present, the create
	    // statement has no IF NOT EXISTS, and its SQLException reaches the caller.
	    LocalDealsCategoryTable.createTable(db);
	}

	
	
	
	/**
	 * Returns the same text on every call. _ID is left out so SQLite assigns it through
	 * autoincrement. The result reads "INSERT INTO TBL_LOCAL_DEALS_CATEGORY (
	 * LOCAL_DEALS_CATEGORY_ID,LOCAL_DEALS_STORE_NAME,... ) VALUES (?, ...)", with nineteen names
	 * and nineteen placeholders.
	 */
	public static String getInsertSql() 
    {
        StringBuffer insertSql = new StringBuffer();
        insertSql
            .append("INSERT INTO ")
            .append(TABLE_NAME)
            .append(" ( ")
            .append(LOCAL_DEALS_CATEGORY_ID)
            .append(",")
            .append(STORE_NAME)
            .append(",")
            .append(TITLE)
            .append(",")
            .append(DESCRIPTION)
            .append(",")
            .append(EXPIRY_DATE)
            .append(",")
            .append(DEALS_ID)
            .append(",")
            .append(URL)
            .append(",")
            .append(PICTURE)
            .append(",")
            .append(COUNT)
            .append(",")
            .append(INDEX)
            .append(",")
            .append(LOGO)
            .append(",")
            .append(LINK)
            .append(",")
            .append(KEY)
            .append(",")
            .append(SAVE_TEXT)
            .append(",")
            .append(COUPON_CODE)
            .append(",")
            .append(LAT)
            .append(",")
            .append(LON)
            .append(",")
            .append(DISTANCE)
            .append(",")
            .append(PROVIDER)
            .append(" ) ").
            // And the VALUES
            append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        return insertSql.toString();
    }
	
	 /**
	  * Binds positions 1 to 19 in the same order as getInsertSql, and the statement must come
	  * from that SQL. A missing or null value is bound as "" because bindString does not accept
	  * null. Rows inserted this way therefore hold empty text rather than NULL.
	  */
	 public static void bindValues(SQLiteStatement stmt, ContentValues values) 
    {
        // ContentValues.getAsString turns a non-String value into its string form, so an Integer 5
        // stored under COUNT binds as "5".
        String strings = values.getAsString(LOCAL_DEALS_CATEGORY_ID);
        stmt.bindString(1, (null != strings ? strings : ""));

        strings = values.getAsString(STORE_NAME);
        stmt.bindString(2, (null != strings ? strings : ""));

        strings = values.getAsString(TITLE);
        stmt.bindString(3, (null != strings ? strings : ""));

        strings = values.getAsString(DESCRIPTION);
        stmt.bindString(4, (null != strings ? strings : ""));
        
        strings = values.getAsString(EXPIRY_DATE);
        stmt.bindString(5, (null != strings ? strings : ""));

        strings = values.getAsString(DEALS_ID);
        stmt.bindString(6, (null != strings ? strings : ""));

        strings = values.getAsString(URL);
        stmt.bindString(7, (null != strings ? strings : ""));
        
        strings = values.getAsString(PICTURE);
        stmt.bindString(8, (null != strings ? strings : ""));
        
        strings = values.getAsString(COUNT);
        stmt.bindString(9, (null != strings ? strings : ""));
        
        strings = values.getAsString(INDEX);
        stmt.bindString(10, (null != strings ? strings : ""));
        
        strings = values.getAsString(LOGO);
        stmt.bindString(11, (null != strings ? strings : ""));
        
        strings = values.getAsString(LINK);
        stmt.bindString(12, (null != strings ? strings : ""));
        
        strings = values.getAsString(KEY);
        stmt.bindString(13, (null != strings ? strings : ""));
        
        strings = values.getAsString(SAVE_TEXT);
        stmt.bindString(14, (null != strings ? strings : ""));
        
        strings = values.getAsString(COUPON_CODE);
        stmt.bindString(15, (null != strings ? strings : ""));
        
        strings = values.getAsString(LAT);
        stmt.bindString(16, (null != strings ? strings : ""));
        
        strings = values.getAsString(LON);
        stmt.bindString(17, (null != strings ? strings : ""));
        
        strings = values.getAsString(DISTANCE);
        stmt.bindString(18, (null != strings ? strings : ""));
        
        strings = values.getAsString(PROVIDER);
        // Position 19 is the last placeholder. A new column would bind at 20 and needs another "?"
        // in getInsertSql.
        stmt.bindString(19, (null != strings ? strings : ""));
        

    }
	 
	/**
	 * Only builds the insert and appends it; nothing is written until the caller applies
	 * operationList. Some field-to-column pairs are not obvious: dealType goes to
	 * LOCAL_DEALS_CATEGORY_ID, name to STORE_NAME, numLocalDeal to COUNT, nameKey to INDEX and
	 * whereToGo to LINK. A null field is kept as a null value here, unlike bindValues, which
	 * writes "".
	 */
	public static void addInsertOperation(Uri uri,
        ArrayList<ContentProviderOperation> operationList, LocalDeal product) 
    {
		ContentProviderOperation.Builder builder = 
            ContentProviderOperation.newInsert(uri);
		
        builder.withValue(LOCAL_DEALS_CATEGORY_ID, product.dealType)
            .withValue(STORE_NAME, product.name)
            .withValue(TITLE, product.title)
            .withValue(DESCRIPTION, product.description)
            .withValue(EXPIRY_DATE, product.expiryDate)
            .withValue(DEALS_ID, product.dealId)
            .withValue(URL, product.url)
            .withValue(PICTURE, product.picture)
            .withValue(COUNT, product.numLocalDeal)
            .withValue(INDEX, product.nameKey)
            .withValue(LOGO, product.logo)
            .withValue(LINK, product.whereToGo)
            .withValue(KEY, product.key)
            .withValue(SAVE_TEXT, product.saveText)
            .withValue(COUPON_CODE, product.couponCode)
            .withValue(LAT, product.latitude)
            .withValue(LON, product.longitude)
            .withValue(DISTANCE, product.distance)
            .withValue(PROVIDER, product.provider);
        
        // Each call appends one operation, so passing the same deal twice queues two separate
        // inserts.
        operationList.add(builder.build());        
    }
    
	
	
}
