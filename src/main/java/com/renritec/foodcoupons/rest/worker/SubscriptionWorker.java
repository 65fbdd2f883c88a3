/*
 * Switches alert and newsletter subscriptions on or off, or reads the alert subscription status,
 * according to a mode byte in the input bundle. Each mode builds the common headers, sends one
 * request to its own endpoint and parses the reply with AccountParser. It then copies the status,
 * error code and error message into the returned bundle, and mode 5 also returns the alert status
 * flag. Nothing is stored locally.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.os.Bundle;

import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.AccountParser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 *
 * This class is intended to handle all the networking calls that are required by Subscriptions
 * Alerts and Newsletter implementation.
 *
 */
public final class SubscriptionWorker extends BaseWorker {

    /**
     * Set from the bundle on each doWork call and read only within it; being static, it is shared
     * by every caller.
     */
    private static byte workerMode;

    /**
     * Mode 1 subscribes to alerts, 2 unsubscribes from them, 3 subscribes to the newsletter, 4
     * unsubscribes from it and 5 reads the alert status. A missing mode key reads as 0, and that
     * value or any other outside 1 to 5 throws URISyntaxException before any request is sent.
     */
    public static Bundle doWork(Context context, Bundle inputParamBundle)
        throws URISyntaxException, JSONException {
        Bundle returnBundle = null;
        final String url;

        workerMode = inputParamBundle.getByte("janrainworkermode");

        // Initialize the return value.
        returnBundle = new Bundle();

        switch (workerMode) {
        case 1:
            url = "https://api.dealhub.example/alerts/subscribe";
            ArrayList<Header> headers = buildHeaders(context);

            // Empties this thread's parameter map; the request below passes null parameters and no
            // body, so the endpoint alone selects the action.
            clearParams();

            // The POST carries neither parameters nor a body, so the user is identified only
            // through the headers, such as secretId and loginId when they are stored.
            NetworkResponse response = NetworkConnection.requestWithBody(url, NetworkConnection.Method.POST, null, headers, true, null, false, context);
            final HashMap<String, Object> responseMap = AccountParser.parseBasicResponse(response.body);

            returnBundle.putString("response_status", (String) responseMap.get("response_status"));
            returnBundle.putString("error_code", (String) responseMap.get("error_code"));
            returnBundle.putString("error_msg", (String) responseMap.get("error_msg"));
            break;

        case 2:
            url = "https://api.dealhub.example/alerts/unsubscribe";
            ArrayList<Header> headersForUnsubscribeAlerts = buildHeaders(context);

            clearParams();

            // Same request shape as mode 1; only the endpoint differs.
            NetworkResponse responseForUnsubscribeAlerts = NetworkConnection.requestWithBody(url, NetworkConnection.Method.POST, null, headersForUnsubscribeAlerts, true, null, false, context);
            final HashMap<String, Object> responseMapForUnsubscribeAlerts = AccountParser.parseBasicResponse(responseForUnsubscribeAlerts.body);

            returnBundle.putString("response_status", (String) responseMapForUnsubscribeAlerts.get("response_status"));
            returnBundle.putString("error_code", (String) responseMapForUnsubscribeAlerts.get("error_code"));
            returnBundle.putString("error_msg", (String) responseMapForUnsubscribeAlerts.get("error_msg"));
            break;

        case 3:
            url = "https://api.dealhub.example/newsletter/subscribe";
            ArrayList<Header> headersForSubscribeNewsLetter = buildHeaders(context);

            clearParams();

            // Newsletter subscription follows the same pattern as the alert modes.
            NetworkResponse responseForSubscribeNewsLetter = NetworkConnection.requestWithBody(url, NetworkConnection.Method.POST, null, headersForSubscribeNewsLetter, true, null,false, context);
            final HashMap<String, Object> responseMapForSubscribeNewsLetter = AccountParser.parseBasicResponse(responseForSubscribeNewsLetter.body);

            returnBundle.putString("response_status", (String) responseMapForSubscribeNewsLetter.get("response_status"));
            returnBundle.putString("error_code", (String) responseMapForSubscribeNewsLetter.get("error_code"));
            returnBundle.putString("error_msg", (String) responseMapForSubscribeNewsLetter.get("error_msg"));
            break;

        case 4:
            url = "https://api.dealhub.example/newsletter/unsubscribe";
            ArrayList<Header> headersForUnsubscribeNewsLetter = buildHeaders(context);

            clearParams();

            NetworkResponse responseForUnsubscribeNewsLetter = NetworkConnection.requestWithBody(url, NetworkConnection.Method.POST, null, headersForUnsubscribeNewsLetter, true, null, false, context);
            final HashMap<String, Object> responseMapForUnsubscribeNewsLetter = AccountParser.parseBasicResponse(responseForUnsubscribeNewsLetter.body);

            returnBundle.putString("response_status", (String) responseMapForUnsubscribeNewsLetter.get("response_status"));
            returnBundle.putString("error_code", (String) responseMapForUnsubscribeNewsLetter.get("error_code"));
            returnBundle.putString("error_msg", (String) responseMapForUnsubscribeNewsLetter.get("error_msg"));
            break;

        case 5:
            url = "https://api.dealhub.example/alerts/status";

            ArrayList<Header> headersForAlertstatus = buildHeaders(context);

            // Status is read with a GET and parsed by parseAlerts, which also supplies the
            // alert_status flag; this mode does not clear the parameter map.
            NetworkResponse responseForAlertStatus = NetworkConnection.requestWithBody(url, NetworkConnection.Method.GET, null, headersForAlertstatus, true, null,false, context);
            final HashMap<String, Object> responseMapForAlertStatus = AccountParser.parseAlerts(responseForAlertStatus.body);

            String respStatus = (String) responseMapForAlertStatus.get("response_status");
            // The flag is unboxed into putBoolean, so the parsed map must hold a Boolean under
            // alert_status; a missing entry throws NullPointerException here.
            returnBundle.putBoolean(
                    "alert_status",
                    (Boolean) responseMapForAlertStatus.get("alert_status"));
            returnBundle.putString("response_status", respStatus);
            returnBundle.putString("error_code", (String) responseMapForAlertStatus.get("error_code"));
            returnBundle.putString("error_msg", (String) responseMapForAlertStatus.get("error_msg"));
            break;

        default:
            throw new URISyntaxException("Worker mode not set.",
                    "DealHub: The caller for this method has not set the"+
                    "worker mode.");
        }
        // Reached only after one of the five modes has filled the bundle.
        return returnBundle;
    }
}
