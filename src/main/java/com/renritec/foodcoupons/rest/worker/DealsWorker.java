/*
 * Fetches the coupon feed of one category and replaces that category's rows in the deal table with
 * the result. The category number from the bundle selects the link stored as category_link{n} by
 * CategoryWorker, so categories have to be fetched first. Without a stored link, the default is an
 * empty string and the request goes to the site root.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.data.provider.DealTable;
import com.renritec.foodcoupons.rest.d.CouponItem;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.parser.CouponItemParser;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

public final class DealsWorker extends BaseWorker {

    public static Bundle fetchDeals(Context context, Bundle inputParamBundle) throws OperationApplicationException, RemoteException, JSONException {
        Bundle returnBundle = new Bundle();
        int bundleId = inputParamBundle.getInt("com.renritec.foodcoupons.deals.bundleId");



        // For example, bundle id 3 reads category_link3 and appends its value to the site root.
        String dealsFeedUrl ="https://www.dealhub.example/" + AppPreferences.getPreferences(context).getString("category_link"+bundleId, "");
        ArrayList<Header> headers = buildHeaders(context);
        AppLog.log("DealsWorker", "Server request "+dealsFeedUrl);
        ArrayList<CouponItem> coupons = CouponItemParser.parseCouponItems(
                NetworkConnection.request(dealsFeedUrl, NetworkConnection.Method.GET, null, headers, false, context).body, bundleId);
        if (coupons != null) {
            returnBundle.putString("response_status", "Success");
        } else {
            returnBundle.putString("response_status", "Failure");
        }
        // Storage runs even on failure: a null list counts as zero coupons, so this category's
        // rows are deleted and none are inserted.
        storeDeals(coupons, bundleId, context);
        return returnBundle;
    }

    private static void storeDeals(ArrayList<CouponItem> coupons, int bundleId, Context context) throws OperationApplicationException, RemoteException {
        int count = coupons != null ? coupons.size() : 0;
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
        // Only rows whose DEAL_CATEGORY_ID equals the bundle id are deleted; other categories keep
        // their deals.
        ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation.newDelete(DealTable.CONTENT_URI)
        .withSelection("DEAL_CATEGORY_ID"+"=?", new String[]{""+bundleId});
        contentProviderOperations.add(deleteBuilder.build());
        for (int index = 0; index < count; index++) {
            DealTable.addInsertOperation(DealTable.CONTENT_URI, contentProviderOperations, coupons.get(index));
        }
        context.getContentResolver().applyBatch("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", contentProviderOperations);
    }
}
