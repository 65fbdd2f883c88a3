/*
 * Serves the app's SQLite tables through the ContentProvider interface, routing each content URI
 * to a table by its matcher code. Whole-table URIs and "/#" single-row URIs resolve to a table
 * name through TABLE_NAMES, and single-row calls narrow the caller's selection with
 * buildIdSelection. Every operation shares one database that getDatabase opens lazily on first
 * use, not in onCreate. bulkInsert and applyBatch each wrap their work in one transaction, so a
 * failure part-way rolls all of it back. delete, insert and update notify observers of the URI
 * they changed, while cursors from query watch the provider's base URI.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renritec.foodcoupons.rest.common.AppLog;

import java.util.ArrayList;

public class DatabaseProvider extends ContentProvider {
    
    /**
     * Tag passed to AppLog for every log line in this provider; it is the simple class name,
     * DatabaseProvider.
     */
    static final String TAG = DatabaseProvider.class.getSimpleName();
    
    public static final Uri INTEGRITY_CHECK_URI = Uri.parse("content://com.renritec.foodcoupons.rest.data.provider.DatabaseProvider/integrityCheck");
    
    // Indexed by match code >> 3
    private static final String[] TABLE_NAMES = {
        "TBL_HISTORY",
        "TBL_HISTORY_TYPE",
        "TBL_NEWS_HISTORY",
        DealAlertHistoryTable.TABLE_NAME,
        "TBL_DEAL_ALERT_TYPE",
        "TBL_DEAL",
        "TBL_PRODUCT_DETAILS",
        "TBL_PRODUCT_OFFERS",
        "TBL_SEARCH_HISTORY",
        "TBL_SHOOPING_ALERT_CATEGORY",
        "TBL_LOCAL_DEALS_CATEGORY",
        "TBL_STORE_LOCATION",
        "TBL_SHOPPING_ALERT_LIST"
    };

    // Match codes are tableIndex * 8 for a whole table and tableIndex * 8 + 1 for a single row,
    // so match >> 3 gives the index into TABLE_NAMES.
    private static final UriMatcher URI_MATCHER;
    static {
        // NO_MATCH is -1, which match() returns for any unregistered URI; -1 >> 3 is still -1, so
        // every method reaches its default branch and throws before TABLE_NAMES is indexed.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
 
        // Codes must stay in step with the TABLE_NAMES order: code 0 and 1 shift down to index 0,
        // TBL_HISTORY, so adding a name in the middle of the array would move every later code to
        // the wrong table. The "/#" pattern matches only a numeric final segment, which becomes
        // the id that buildIdSelection writes into the SQL.
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_HISTORY", 0);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_HISTORY" + "/#", 1);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_HISTORY_TYPE", 8);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_HISTORY_TYPE" + "/#", 9);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_NEWS_HISTORY", 16);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_NEWS_HISTORY" + "/#", 17);
        // Uses the shared constant, so this registration, TABLE_NAMES[3] and
        // DealAlertHistoryTable.CONTENT_URI all spell the same table; 24 >> 3 = 3 selects it.
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", DealAlertHistoryTable.TABLE_NAME, 24);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", DealAlertHistoryTable.TABLE_NAME + "/#", 25);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_DEAL_ALERT_TYPE", 32);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_DEAL_ALERT_TYPE" + "/#", 33);
        // TBL_DEAL registers only its whole-table URI, so a URI such as TBL_DEAL/5 gets NO_MATCH,
        // and the single-row branches of delete, query and update list no code 41.
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_DEAL", 40);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_PRODUCT_DETAILS", 48);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_PRODUCT_DETAILS" + "/#", 49);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_PRODUCT_OFFERS", 56);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_PRODUCT_OFFERS" + "/#", 57);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_SEARCH_HISTORY", 64);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_SEARCH_HISTORY" + "/#", 65);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_SHOOPING_ALERT_CATEGORY", 72);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_SHOOPING_ALERT_CATEGORY" + "/#", 73);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_LOCAL_DEALS_CATEGORY", 80);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_LOCAL_DEALS_CATEGORY" + "/#", 81);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_STORE_LOCATION", 88);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_STORE_LOCATION" + "/#", 89);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_SHOPPING_ALERT_LIST", 96);
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_SHOPPING_ALERT_LIST" + "/#", 97);

        /**
         * Not backed by a table: the selection passed to query() is run as raw SQL.
         */
        URI_MATCHER.addURI("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", "TBL_SHOPPING_ALERT_LIST_RAW_QUERY", 98);
    
    }
    
    /**
     * Opens the database once and returns the cached instance on later calls; synchronized so two
     * threads making the first call together cannot each build a DatabaseHelper and open
     * TechDealsDB.db separately. If getWritableDatabase gives null, nothing is cached and the next
     * call tries again, and any exception it throws reaches the provider method that asked for the
     * database.
     */
    private synchronized SQLiteDatabase getDatabase(final Context context) {
        if (this.database != null) {
            return this.database;
        } else {
            final DatabaseHelper mainDatabaseHelper = new DatabaseHelper(this, context, "TechDealsDB.db");
            this.database = mainDatabaseHelper.getWritableDatabase();
            if (this.database != null) {
                this.database.setLockingEnabled(true);
            }
            
            return this.database;
        }
        
    }
    
    /**
     * Shared by every operation below and assigned only inside getDatabase; the methods always go
     * through getDatabase so that the lazy open happens before first use.
     */
    private SQLiteDatabase database;
    

    /**
     * Deletes from the table chosen by the URI and returns the row count from
     * SQLiteDatabase.delete. For TBL_HISTORY/7 with where "x=1", match is 1 and 1 >> 3 = 0, so
     * TBL_HISTORY is used with the selection "_id = 7 AND (x=1)". Observers of the URI are
     * notified even when no row was deleted; unknown URIs, and the raw-query URI, throw
     * IllegalArgumentException before any notification.
     */
    @Override
    public int delete(final Uri uri, final String where, final String[] selectionArgs) {
        
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase db = this.getDatabase(this.getContext());
        // Computed before the switch for the log line; for an unmatched URI it is -1, but it is
        // used as an array index only inside the matched cases.
        final int tableIndex = (match >> 3);

        AppLog.log(TAG, "delete: uri=" + uri + ", match is " + match + ", " + tableIndex);

        final int count;
        switch (match) {
            case 0:
            case 8:
            case 16:
            case 24:
            case 32:
            case 40:
            case 48:
            case 56:
            case 64:
            case 72:
            case 80:
            case 88:
            case 96:
                // A null where deletes every row in the table, as SQLiteDatabase.delete treats it.
                count = db.delete(TABLE_NAMES[tableIndex], where, selectionArgs);
                break;
                
            case 1:
            case 9:
            case 17:
            case 25:
            case 33:
            case 49:
            case 57:
            case 65:
            case 73:
            case 81:
            case 89:
            case 97: {
                // Segment 0 is the table name and segment 1 the numeric id that the "/#" pattern
                // admitted.
                final String id = uri.getPathSegments().get(1);
                count = db.delete(
                        TABLE_NAMES[tableIndex],
                        buildIdSelection(id, where),
                        selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the exact URI passed in; cursors from query, registered with descendants on the
        // base URI, are told as well.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
        
    }

    /**
     * Reports the MIME type of a matched URI: vnd.android.cursor.dir for whole-table codes and
     * vnd.android.cursor.item for single-row codes, each with a per-table suffix. The raw-query
     * code 98 reports the same dir type as code 96. Unmatched URIs throw IllegalArgumentException
     * instead of returning null.
     */
    @Override
    public String getType(final Uri uri) {

        final String contentType;
        switch (URI_MATCHER.match(uri)) {
        
        case 0:
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.history";
            break;
        case 1:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.history";
            break;
            
        case 8: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.historytype";
            break;
        case 9:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.historytype";
            break;
        
        case 16: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.historynews";
            break;
        case 17:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.historynews";
            break;
            
        case 24: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.dealalerthistory";
            break;
        case 25:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.dealalerthistory";
            break;

        case 32: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.dealalerttype";
            break;
        case 33:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.dealalerttype";
            break;
        
        case 40: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.deals";
            break;
        case 41:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.deals";
            break;
            
        case 48: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.productdetails";
            break;
        case 49:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.productdetails";
            break;
        
        case 56: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.productoffers";
            break;
        case 57:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.productoffers";
            break;
            
        case 64: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.searchhistory";
            break;
        case 65:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.searchhistory";
            break;
        
        case 72: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.shopping_alert_category";
            break;
        case 73:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.shopping_alert_category";
            break;
        
        case 80: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.local_deals_category";
            break;
        case 81:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.local_deals_category";
            break;
        
        case 88: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.store_location";
            break;
        case 89:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.store_location";
            break;
        
        case 96:
        case 98: 
            contentType = "vnd.android.cursor.dir/com.renritec.foodcoupons.rest.data.provider.shopping_alert_list";
            break;
        case 97:
            contentType = "vnd.android.cursor.item/com.renritec.foodcoupons.rest.data.provider.shopping_alert_list";
            break;
        
        default:
          throw new IllegalArgumentException("Unknown URI " + uri);

        }

        return contentType;
    }

    /**
     * Inserts one row through a whole-table URI and returns that URI with the new row id appended,
     * so TBL_DEAL with row id 12 gives .../TBL_DEAL/12. Single-row and raw-query URIs are rejected
     * with IllegalArgumentException. The "foo" argument is SQLite's nullColumnHack, consulted only
     * when values is empty.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase db = this.getDatabase(this.getContext());
        final int tableIndex = match >> 3;
        
        final Uri resultUri;
        final long rowId;
        switch (match) {
            case 0:
                // TBL_HISTORY alone uses CONFLICT_IGNORE: a row that breaks a constraint is
                // skipped instead of failing, and insertWithOnConflict then returns -1, so the
                // returned URI ends in /-1. db.insert in the branch below likewise returns -1 on
                // an error instead of throwing.
                rowId = db.insertWithOnConflict(
                        TABLE_NAMES[tableIndex],
                        "foo",
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                resultUri = ContentUris.withAppendedId(uri, rowId);
                break;
            
            case 8:
            case 16:
            case 24:
            case 32:
            case 40:
            case 48:
            case 56:
            case 64:
            case 72:
            case 80:
            case 88:
            case 96:
                rowId = db.insert(
                        TABLE_NAMES[tableIndex],
                        "foo",
                        values);
                resultUri = ContentUris.withAppendedId(uri, rowId);
                break;
                
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Sent even when rowId is -1 and nothing was stored.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return resultUri;
    }
    
    /**
     * Inserts every ContentValues with one compiled statement per table inside a single
     * transaction and returns allValues.length, the number of rows attempted. Each branch compiles
     * the table class's getInsertSql, binds with its bindValues, executes and clears the bindings
     * before the next row. Only whole-table codes are handled; for any other code the exception
     * skips setTransactionSuccessful and the finally block rolls back. An empty array commits an
     * empty transaction and returns 0.
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] allValues) {

        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase db = this.getDatabase(this.getContext());

        AppLog.log(TAG, "bulkInsert: uri=" + uri + ", match is " + match);
        
        // Started before the switch so all rows of the call commit or roll back together, instead
        // of each insert committing on its own.
        db.beginTransaction();
        
        try {
            // Unlike the other methods, these branches never read TABLE_NAMES: each table class's
            // getInsertSql names the target, so code 24 writes through DealAlertHistoryTable into
            // TBL_DEAL_ALERT_HISTORY, and code 56 writes into whatever table LocalOffersTable
            // names.
            switch (match) {
                case 0:
                    
                    final SQLiteStatement sqlStatementForHistories = db.compileStatement(HistoryContract.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        // Binding positions must follow the column order in getInsertSql; if a
                        // bindValues call throws on a missing value, setTransactionSuccessful is
                        // never reached and no row of this batch is kept.
                        HistoryContract.bindValues(sqlStatementForHistories, values);
                        sqlStatementForHistories.execute();
                        // Resets every placeholder to NULL, so a row that leaves a slot unbound
                        // cannot inherit the previous row's value.
                        sqlStatementForHistories.clearBindings();
                    }
                    
                    sqlStatementForHistories.close();
                    
                    // Reached only after every row executed; endTransaction in the finally block
                    // then commits.
                    db.setTransactionSuccessful();
                    return allValues.length;
            
                case 8:

                    final SQLiteStatement sqlStatementForHistoryTypes = db.compileStatement(HistoryTypeTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        HistoryTypeTable.bindValues(sqlStatementForHistoryTypes, values);
                        sqlStatementForHistoryTypes.execute();
                        sqlStatementForHistoryTypes.clearBindings();
                    }
                    
                    sqlStatementForHistoryTypes.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
            
                case 16:

                    final SQLiteStatement sqlStatementForNewsHistories = db.compileStatement(NewsHistoryTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        NewsHistoryTable.bindValues(sqlStatementForNewsHistories, values);
                        sqlStatementForNewsHistories.execute();
                        sqlStatementForNewsHistories.clearBindings();
                    }
                    
                    sqlStatementForNewsHistories.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
                    
                case 24:

                    final SQLiteStatement sqlStatementForDealAlertHistories = db.compileStatement(DealAlertHistoryTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        // DealAlertHistoryTable.bindValues throws NullPointerException when an
                        // integer or price field is absent, which rolls back the whole batch.
                        DealAlertHistoryTable.bindValues(sqlStatementForDealAlertHistories, values);
                        sqlStatementForDealAlertHistories.execute();
                        sqlStatementForDealAlertHistories.clearBindings();
                    }
                    
                    sqlStatementForDealAlertHistories.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
                    
                case 32:

                    final SQLiteStatement sqlStatementForDealAlertTypes = db.compileStatement(DealAlertTypeTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        DealAlertTypeTable.bindValues(sqlStatementForDealAlertTypes, values);
                        sqlStatementForDealAlertTypes.execute();
                        sqlStatementForDealAlertTypes.clearBindings();
                    }
                    
                    sqlStatementForDealAlertTypes.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
                    
                case 40:

                    final SQLiteStatement sqlStatementForDeals = db.compileStatement(DealTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        DealTable.bindValues(sqlStatementForDeals, values);
                        sqlStatementForDeals.execute();
                        sqlStatementForDeals.clearBindings();
                    }
                    
                    sqlStatementForDeals.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
                    
                case 48:

                    final SQLiteStatement sqlStatementForProductDetails = db.compileStatement(ProductDetailsTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        ProductDetailsTable.bindValues(sqlStatementForProductDetails, values);
                        sqlStatementForProductDetails.execute();
                        sqlStatementForProductDetails.clearBindings();
                    }
                    
                    sqlStatementForProductDetails.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
            
                case 56:

                    final SQLiteStatement sqlStatementForLocalOffers = db.compileStatement(LocalOffersTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        LocalOffersTable.bindValues(sqlStatementForLocalOffers, values);
                        sqlStatementForLocalOffers.execute();
                        sqlStatementForLocalOffers.clearBindings();
                    }
                    
                    sqlStatementForLocalOffers.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
                    
                case 64:

                    final SQLiteStatement sqlStatementForHints = db.compileStatement(HintTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        HintTable.bindValues(sqlStatementForHints, values);
                        sqlStatementForHints.execute();
                        sqlStatementForHints.clearBindings();
                    }
                    
                    sqlStatementForHints.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
            
                case 72:

                    final SQLiteStatement sqlStatementForCategories = db.compileStatement(CategoryTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        CategoryTable.bindValues(sqlStatementForCategories, values);
                        sqlStatementForCategories.execute();
                        sqlStatementForCategories.clearBindings();
                    }
                    
                    sqlStatementForCategories.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
                    
                case 80:

                    final SQLiteStatement sqlStatementForLocalDealsCategories = db.compileStatement(LocalDealsCategoryTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        LocalDealsCategoryTable.bindValues(sqlStatementForLocalDealsCategories, values);
                        sqlStatementForLocalDealsCategories.execute();
                        sqlStatementForLocalDealsCategories.clearBindings();
                    }
                    
                    sqlStatementForLocalDealsCategories.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
            
                case 88:

                    final SQLiteStatement sqlStatementForStoreLocations = db.compileStatement(StoreLocationTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        StoreLocationTable.bindValues(sqlStatementForStoreLocations, values);
                        sqlStatementForStoreLocations.execute();
                        sqlStatementForStoreLocations.clearBindings();
                    }
                    
                    sqlStatementForStoreLocations.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
            
                case 96:
                    
                    final SQLiteStatement sqlStatementForShoppingAlertLists = db.compileStatement(ShoppingAlertListTable.getInsertSql());
                    
                    for (final ContentValues values : allValues) {
                        ShoppingAlertListTable.bindValues(sqlStatementForShoppingAlertLists, values);
                        sqlStatementForShoppingAlertLists.execute();
                        sqlStatementForShoppingAlertLists.clearBindings();
                    }
                    
                    sqlStatementForShoppingAlertLists.close();
                    
                    db.setTransactionSuccessful();
                    return allValues.length;
                        
                        
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } finally {
            // Runs on every exit, including the returns inside the switch; it commits when
            // setTransactionSuccessful was called and rolls back otherwise.
            db.endTransaction();
        }
        
    }
    
    /**
     * Returns a cursor over the table chosen by the URI, narrowed to one _id for single-row URIs,
     * or over the result of raw SQL for code 98. Projection, selection, arguments and sort order
     * pass unchanged to SQLiteDatabase.query, with grouping and having always null.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        
        // Cursors are registered against this base URI rather than the query URI, so a
        // notifyChange on any table or row URI under the authority reaches every cursor this
        // method returns.
        final Uri baseUri = ProviderContract.BASE_URI;
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase db = this.getDatabase(this.getContext());
        final int tableIndex = match >> 3;

        AppLog.log(TAG, "query: uri=" + uri + ", match is " + match + ", " + tableIndex);

        final Cursor result;

        switch (match) {
            case 0:
            case 8:
            case 16:
            case 24:
            case 32:
            case 40:
            case 48:
            case 56:
            case 64:
            case 72:
            case 80:
            case 88:
            case 96:
                result = db.query(
                        TABLE_NAMES[tableIndex],
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case 1:
            case 9:
            case 17:
            case 25:
            case 33:
            case 49:
            case 57:
            case 65:
            case 73:
            case 81:
            case 89:
            case 97: {
                // For TBL_STORE_LOCATION/3, match 89 >> 3 = 11 gives TBL_STORE_LOCATION and the
                // selection "_id = 3 AND (selection)".
                final String id = uri.getPathSegments().get(1);
                result = db.query(
                        TABLE_NAMES[tableIndex],
                        projection,
                        buildIdSelection(id, selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            
            /**
             * The selection is executed as a raw SQL statement.
             */
            case 98: 
                AppLog.log(TAG, "raw query");

                // Only the selection string is used here: projection, selectionArgs and sortOrder
                // are not passed, so the caller must supply the complete statement with its values
                // written in.
                result = db.rawQuery(selection, null);
                break;
                
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if ((result != null) && !this.isTemporary()) {
            /**
             * If the query wasn't a temporary query, let the observer know if there are
             * any updates to the newly resolved Cursor.
             */
            result.setNotificationUri(this.getContext().getContentResolver(), baseUri);
        }

        return result;

    }

    /** Creates a selection like <code>_id = id</code>. */
    private static String buildIdSelection(final String id, final String selection) {
        
        // For id "5" and selection "name = ?" this builds "_id = 5 AND (name = ?)"; the
        // parentheses stop an OR in the caller's selection from escaping the _id test, and with a
        // null selection the result is just "_id = 5". The id is written into the SQL as it
        // stands, relying on the "/#" patterns to have let through only digits, while any ? in
        // selection still binds to the caller's selectionArgs.
        final StringBuilder sb = new StringBuilder(256);

        sb.append(BaseColumns._ID);
        sb.append(" = ");
        sb.append(id);

        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }

        return sb.toString();
    }
    
    /**
     * Updates rows of the matched table and returns the count from SQLiteDatabase.update;
     * single-row URIs add an _id test through buildIdSelection. The raw-query code and unknown
     * URIs throw. Unlike delete, notification can be turned off per call through the sql_inject
     * key in the values.
     */
    @Override
    public int update(final Uri uri, final ContentValues valuesIn, final String selection,
            final String[] selectionArgs) {
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase db = this.getDatabase(this.getContext());
        final int tableIndex = match >> 3;

        // Tease apart notifyChange from values.
        final Boolean notifyChangeValue = valuesIn.getAsBoolean("sql_inject");
        // A missing key means notify; only an explicit false suppresses it.
        final boolean notifyChange = (notifyChangeValue == null) ? true : notifyChangeValue.booleanValue();
        
        final ContentValues values = valuesIn;
        // Removed before db.update because every remaining key is written as a column name. values
        // is the same object as valuesIn, so the caller's ContentValues loses the key too.
        values.remove("sql_inject");
        
        AppLog.log(TAG, "update: uri=" + uri + ", match is " + match + ", " + tableIndex);

        final int count;
        switch (match) {
            case 0:
            case 8:
            case 16:
            case 24:
            case 32:
            case 40:
            case 48:
            case 56:
            case 64:
            case 72:
            case 80:
            case 88:
            case 96:
                count = db.update(
                        TABLE_NAMES[tableIndex],
                        values,
                        selection,
                        selectionArgs);
                break;

            case 1:
            case 9:
            case 17:
            case 25:
            case 33:
            case 49:
            case 57:
            case 65:
            case 73:
            case 81:
            case 89:
            case 97: {
                final String id = uri.getPathSegments().get(1);
                count = db.update(
                        TABLE_NAMES[tableIndex],
                        values,
                        buildIdSelection(id, selection),
                        selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (notifyChange) {
            /**
             * Notifies the observers registered for the updated URI.
             */
            this.getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Returns true without opening anything; the database is opened by getDatabase on the first
     * query, insert, update, delete or batch, so open errors surface in that first call rather
     * than here.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Runs all operations inside one transaction, so they are kept only if every one succeeds.
     * Each operation's apply calls back into this provider's insert, update, delete or query,
     * which reach the same database through getDatabase and so join this transaction. The results
     * array and index i are passed so an operation can use back-references to earlier results. If
     * any apply throws, setTransactionSuccessful is skipped and endTransaction rolls back all
     * earlier work as the exception propagates.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final Context context = this.getContext();

        AppLog.log(TAG, "Inside apply batch");

        final SQLiteDatabase db = this.getDatabase(context);

        // An empty list commits an empty transaction and returns an empty array.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();

            final ContentProviderResult[] results = new ContentProviderResult[numOperations];

            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }

            db.setTransactionSuccessful();

            return results;
        } finally {
            // Commits or rolls back on every exit, including a thrown
            // OperationApplicationException.
            db.endTransaction();
        }
    }
    
}
