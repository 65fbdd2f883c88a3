/*
 * Downloads the app configuration feed, parses it as RSS items holding key/value pairs, and stores
 * them in shared preferences under indexed keys together with a total count. Nothing is written
 * when the feed yields no items. The returned bundle is always empty, so success or failure shows
 * only in the log.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.d.ProviderInfo;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.RssItemParser;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

public final class AppConfigurationWorker extends BaseWorker {

    public static Bundle fetchAppConfiguration(Context context) throws JSONException {
        Bundle returnBundle = new Bundle();
        String appConfigurationFeedUrl = context.getResources().getString(R.string.get_app_configuration_url);
        ArrayList<Header> headers = buildHeaders(context);
        NetworkResponse networkResponse = NetworkConnection.request(appConfigurationFeedUrl, NetworkConnection.Method.GET, null, headers, false, context);
        ArrayList<ProviderInfo> appProperties = RssItemParser.parseRssItems(networkResponse.body);
        if (appProperties != null && appProperties.size() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name), 0);
            SharedPreferences.Editor editor = preferences.edit();
            // Item i is stored as app_property_title{i}, holding its key, and
            // app_property_value{i}, holding its value; three items fill indexes 0 to 2 and give a
            // count of 3.
            int length = appProperties.size();
            for (int index = 0; index < length; index++) {
                // Each remove is committed at once, while the new values are written by the single
                // commit after the loop.
                editor.remove("app_property_title"+index).commit();
                editor.remove("app_property_value"+index).commit();
                editor.putString("app_property_title"+index, appProperties.get(index).key);
                editor.putString("app_property_value"+index, appProperties.get(index).value);
            }
            editor.remove("app_property_count").commit();
            editor.putInt("app_property_count", appProperties.size());
            editor.commit();
            AppLog.log("AppConfigurationWorker", "Response from server: Successful ");

        } else {
            AppLog.log("AppConfigurationWorker", "Response from server: Failure ");
        }
        return returnBundle;
    }
}
