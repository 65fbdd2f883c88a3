/*
 * Sends a changed e-mail address to the server as a POST parameter and returns the parsed status,
 * error code and error message.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.os.Bundle;

import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.AccountParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * This class is intended to handle the networking call that registers a changed e-mail address.
 *
 */
public final class EmailRegistrationWorker extends BaseWorker {

    public static Bundle registerEmail(Context context, Bundle inputParamBundle)
        throws JSONException {
        final Bundle returnBundle = new Bundle();
        final String url = "https://api.dealhub.example/register/email";
        ArrayList<Header> headers = buildHeaders(context);

        // The parameter map belongs to the current thread; clearing it first keeps entries from an
        // earlier request on this thread out of this one.
        clearParams();
        putParam("email", inputParamBundle.getString("change_email"));
        // The map is passed as the request parameters, with no body.
        NetworkResponse networkResponse=NetworkConnection.requestWithBody(url, NetworkConnection.Method.POST, requestParams.get(), headers, true, null, false, context);
        final HashMap<String, Object> responseMap = AccountParser.parseBasicResponse(networkResponse.body);

        returnBundle.putString("response_status", (String) responseMap.get("response_status"));
        returnBundle.putString("error_code", (String) responseMap.get("error_code"));
        returnBundle.putString("error_msg", (String) responseMap.get("error_msg"));
        return returnBundle;
    }
}
