/*
 * Opens the database and builds its schema from the table contracts. onCreate asks all thirteen
 * contracts to create their tables, and onUpgrade replays only the rebuild steps an older database
 * has not yet had.
 */
package com.renritec.foodcoupons.rest.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens DatabaseProvider's database and creates every table it serves. Versions 2, 3 and 4 each
 * rebuilt one table; an older database gets those rebuilds on upgrade.
 */
final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes existing installs run onUpgrade, so a new schema change needs both
     * a bump and a matching oldVersion check.
     */
    private static final int VERSION = 4;

    DatabaseHelper(DatabaseProvider provider, Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        HistoryContract.createTable(db);
        HistoryTypeTable.createTable(db);
        NewsHistoryTable.createTable(db);
        DealAlertHistoryTable.createTable(db);
        DealAlertTypeTable.createTable(db);
        DealTable.createTable(db);
        ProductDetailsTable.createTable(db);
        LocalOffersTable.createTable(db);
        HintTable.createTable(db);
        CategoryTable.createTable(db);
        LocalDealsCategoryTable.createTable(db);
        StoreLocationTable.createTable(db);
        ShoppingAlertListTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These are separate ifs, not else-ifs: a version-1 database runs all three steps in
        // order, while a version-3 database runs only the ProductDetailsTable step.
        if (oldVersion < 2) {
            DealAlertHistoryTable.upgradeTable(db);
        }
        if (oldVersion < 3) {
            LocalDealsCategoryTable.upgradeTable(db);
        }
        if (oldVersion < 4) {
            ProductDetailsTable.upgradeTable(db);
        }
    }
}
