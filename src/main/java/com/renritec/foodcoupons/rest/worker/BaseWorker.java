package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpHead;

/**
 * This class is intended to act as base class for all worker classes. It provides the common
 * request headers and request parameters.
 *
 */
public class BaseWorker {
    /**
     * Rebuilt and overwritten by every buildHeaders call.
     */
    public static String platformId;
    /**
     * One map for each worker thread, so requests running at the same time keep their own
     * parameters. Callers clear it before filling it for their own request.
     */
    protected static final ThreadLocal<HashMap<String,String>> requestParams = new ThreadLocal<HashMap<String,String>>() {
        @Override
        protected HashMap<String,String> initialValue() {
            return new HashMap<String, String>();
        }
    };

    /**
     * A convenience method to build the headers information required for the request.
     */
    public static ArrayList<Header> buildHeaders(Context context) {
        SharedPreferences preferences = AppPreferences.getPreferences(context);
        String secretId = preferences.getString("USER_SECRET_ID", "");
        // A device reported as neither tablet nor phone is classed by screen size.
        String deviceString = DeviceUtils.isTablet(context)? "Android Tablet" : (DeviceUtils.isPhone()? "Android Phone" :
                (DeviceUtils.isLargeScreen(context)? "Android Tablet" : "Android Phone")) ;
        String versionName = context.getResources().getString(R.string.version_name);
        String systemVersion = Build.VERSION.RELEASE;
        // Platform-Id takes the form "<version_name> <Android release> <device>". For example,
        // release "13" on a phone ends in "13 Android Phone".
        StringBuilder builder = new StringBuilder();
        builder.append(versionName)
            .append(" ")
            .append(systemVersion)
            .append(" ")
            .append(deviceString);
        platformId = builder.toString();
        final String clientVersion = context.getResources().getString(R.string.client_version);
        ArrayList<Header> headerArrayList = new ArrayList<Header>();
        // HttpHead serves only to collect the headers, which getAllHeaders returns in the order
        // they were added.
        final HttpHead head = new HttpHead();
        // secretId is sent only when stored and non-empty. loginId below is sent whenever it is
        // non-null, even if empty.
        if (!TextUtils.isEmpty(secretId)) {
            head.addHeader("secretId", secretId);
        }
        head.addHeader("Platform-Id", platformId);
        head.addHeader("App-Ver", versionName);
        head.addHeader("client-ver", clientVersion);
        head.addHeader("App-Id", context.getString(R.string.app_id));
        final String loginId = preferences.getString("JANRAIN_LOGIN_ID", null);
        AppLog.log("BaseWorker", "loginId" + loginId);
        if(loginId != null) {
            head.addHeader("loginId", loginId);
        }
        final Header[] headerArray = head.getAllHeaders();
        for(int index = 0; index < headerArray.length; index++) {
            headerArrayList.add(headerArray[index]);
        }
        return headerArrayList;
    }

    // Convenience method to put request parameter
    public static void putParam(String key, String value){
        requestParams.get().put(key,value);
    }

    // Convenience method to clear request parameter
    public static void clearParams(){
        requestParams.get().clear();
    }

}
