/*
 * Downloads the category feed and stores each category's title and link in shared preferences by
 * position. It also records in CategoryIndexes where four named categories sit in that order. The
 * result bundle carries a success flag and a "Success" or "Failure" status. An empty or unparsed
 * feed writes nothing.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.d.ItemLabel;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.CategoryParser;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

public final class CategoryWorker extends BaseWorker {

    public static Bundle fetchCategories(Context context) throws JSONException {
        Bundle returnBundle = new Bundle();
        String categoryFeedUrl = context.getResources().getString(R.string.category_feed_device);
        ArrayList<Header> headers = buildHeaders(context);
        // The feed path comes from a string resource and is appended to the site root.
        NetworkResponse networkResponse = NetworkConnection.request("https://www.dealhub.example" + categoryFeedUrl, NetworkConnection.Method.GET, null, headers, false, context);
        ArrayList<ItemLabel> categories = CategoryParser.parseCategories(networkResponse.body);
        if (categories != null && categories.size() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name), 0);
            SharedPreferences.Editor editor = preferences.edit();
            int length = categories.size();
            for (int index = 0; index < length; index++) {
                editor.remove("category_title"+index).commit();
                editor.remove("category_link"+index).commit();
                // "&amp;" in labels becomes "&" before the name checks and storage, so "Food &amp;
                // Drink" is stored as "Food & Drink".
                String categoryName = (categories.get(index)).label.replaceAll("&amp;", "&");
                // Names are matched exactly after the "&amp;" step; for example, "Stores" at
                // position 2 sets storesIndex to 2. A name that is absent from the feed leaves its
                // index at whatever value it held before.
                if(categoryName.equals("Stores")) {
                    CategoryIndexes.storesIndex = (byte) index;
                } else if(categoryName.equals("Nearby")) {
                    CategoryIndexes.nearbyIndex = (byte) index;
                } else if(categoryName.equals("My Deals")) {
                    CategoryIndexes.myDealsIndex = (byte) index;
                } else if(categoryName.equals("Online")) {
                    CategoryIndexes.onlineIndex = (byte) index;
                }
                editor.putString("category_title"+index, categoryName);
                // Links are trimmed before storage; DealsWorker later builds its feed URL from
                // category_link{index}.
                editor.putString("category_link"+index, (categories.get(index)).text.trim());
            }
            AppLog.log("DealsCategoryWorker", "Category Count "+categories.size());
            editor.remove("category_count").commit();
            // The stored etag is cleared and then reset to an empty string along with the new
            // count.
            editor.remove("etag").commit();
            editor.putInt("category_count", categories.size());
            editor.putString("etag", "");
            editor.commit();
            // The flag goes under the key CategoryIndexes.successKey, alongside the plain status
            // string.
            returnBundle.putBoolean(CategoryIndexes.successKey, true);
            returnBundle.putString("response_status", "Success");
        } else {
            returnBundle.putBoolean(CategoryIndexes.successKey, false);
            returnBundle.putString("response_status", "Failure");
        }
        return returnBundle;
    }
}
