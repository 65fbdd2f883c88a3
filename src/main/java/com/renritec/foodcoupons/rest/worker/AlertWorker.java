/*
 * Runs one shopping-alert request against the server, chosen by a mode byte in the input bundle,
 * and copies successful results into the local shopping alert table through the content provider.
 * doWork reads the mode into a static field and maps it to a URL in a first switch. A second
 * switch sends the matching request, and the parsed status, error code and error message are
 * copied into the returned bundle. Fetching all alerts replaces the table with the server's list.
 * Update and delete change local rows only when the server reports "Success". handleDeleteResponse
 * reads the static mode, so it depends on doWork having stored it first.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renritec.foodcoupons.rest.common.EncodingUtil;
import com.renritec.foodcoupons.rest.data.provider.ShoppingAlertListTable;
import com.renritec.foodcoupons.rest.d.ShoppingAlert;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.ShoppingAlertParser;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * Class is intended to handle all the networking calls that are required for shopping alerts and
 * to keep the local shopping alert table in step with the server.
 *
 */
public final class AlertWorker extends BaseWorker {
    /**
     * Mode of the current call, written at the start of doWork and read again by
     * handleDeleteResponse; being static, it is shared by every call to this class.
     */
    private static byte workerMode;

    /**
     * Modes are 1 add, 2 delete by alert id, 3 delete all, 4 update, 5 fetch all, and 6 delete by
     * deal id with an optional hash. A bundle without the mode key gives 0 from getByte and ends
     * in the URISyntaxException of the default branch, as does any value outside 1 to 6, before
     * any header is built or request sent.
     */
    public static Bundle doWork(Context context, Bundle inputParamBundle)
            throws OperationApplicationException, RemoteException,
            UnsupportedEncodingException, URISyntaxException, JSONException {
        workerMode = inputParamBundle.getByte("alertworkermode");
        String url = null;
        String jsonData = null;
        ArrayList<Header> headers = null;
        final Bundle returnBundle = new Bundle();
        // This switch only picks the URL, and for mode 1 the body; the request itself is sent by
        // the second switch on the same mode.
        switch (workerMode) {
            case 1: // add a shopping alert
                url = "https://api.dealhub.example/alert";
                jsonData = inputParamBundle.getString("alertworkerjsondata");
                break;

            case 2: // delete a shopping alert by id
                String deleteAlertId = inputParamBundle.getString("alert_id");
                if (deleteAlertId != null) {
                    // The id goes into the path as given; handleDeleteResponse later splits it on
                    // commas for the local delete, so "12,15" names two alerts there.
                    url = "https://api.dealhub.example/alert/" + deleteAlertId;
                    break;
                }
                // Without an alert id, falls through to the hash value lookup.

            case 6: // delete an alert by hash value
                // Reached by mode 6, and by mode 2 when no alert id was given; in that case the
                // mode is still 2 for the second switch.
                String dealId = inputParamBundle.getString("deal_id");
                String hash = inputParamBundle.getString("hash_val");
                if (dealId != null) {
                    // An empty or null hash leaves the hash parameter off, so deal id 42 with hash
                    // "" ends the URL with "?id=42".
                    if (!TextUtils.isEmpty(hash)) {
                        url = "https://api.dealhub.example/unregister/expprefs?id=" + dealId + "&hash=" + hash;
                    } else {
                        url = "https://api.dealhub.example/unregister/expprefs?id=" + dealId;
                    }
                    break;
                }
                // Without a deal id either, there is no alert to delete: the call fails rather than
                // deleting all alerts.
                throw new URISyntaxException("Alert id not set.",
                        "DealHub: The caller for this method has set neither an alert id nor a deal id.");

            // Deletes every alert on the server; on success handleDeleteResponse also clears the
            // whole local table.
            case 3: // delete all shopping alerts
                url = "https://api.dealhub.example/alert/All";
                break;

            case 4: // update a shopping alert
                String updateAlertId = inputParamBundle
                        .getString("alert_id");
                if (updateAlertId != null) {
                    // The update id is URL-encoded as UTF-8 before it goes into the path, so an id
                    // containing a space is sent with "+" in its place.
                    url = "https://api.dealhub.example/alert/"
                            + URLEncoder.encode(updateAlertId, "UTF-8");
                    break;
                }
                // Without an alert id, falls through to fetching all alerts.

            case 5: // get all shopping alerts
                // Also reached by mode 4 without an alert id; the mode stays 4, so the second
                // switch sends its PUT to this collection URL.
                url = "https://api.dealhub.example/alert";
                break;

            default:
                throw new URISyntaxException("Worker mode not set.",
                        "DealHub: The caller for this method has not set the"+
                        "worker mode.");
        }
        // Headers are built once here, from stored preferences and app resources, for whichever
        // request the second switch sends.
        headers = buildHeaders(context);
        NetworkResponse networkResponse=null;
        HashMap<String, Object> responseMap =null;
        switch (workerMode) {
            case 1:
                // Build and send request.
                networkResponse = NetworkConnection.requestWithBody(url, NetworkConnection.Method.POST, null, headers,
                        true, jsonData, false, context);
                // The add response is only parsed for its status; nothing in this class inserts
                // the new alert locally except a later fetch-all, which replaces the table with
                // the server's list.
                responseMap = ShoppingAlertParser.parseStatus(networkResponse.body);
                break;

            case 4:
                // Mode 4 sends its fields as a form-style body of key=value pairs joined by "&" in
                // a fixed order. The price must be present in the bundle, because a null price
                // throws NullPointerException at the replace call.
                String keyword = inputParamBundle.getString("keyword");
                StringBuilder builder = new StringBuilder();
                // The price has "$" and "," removed and is trimmed, so " $1,299.00" is sent as
                // "1299.00". keyword, category, imageURL, alertType, manuPartNumber and upc pass
                // through EncodingUtil.encodeParam; the other values are appended as given.
                builder.append("keyword=")
                    .append(EncodingUtil.encodeParam(keyword, false))
                    .append("&emailOn=")
                    .append(inputParamBundle
                            .getString("emailOn"))
                            .append("&pushOn=")
                            .append(inputParamBundle
                                    .getString("pushOn"))
                                    .append("&localDealsOn=")
                                    .append(inputParamBundle
                                            .getString("localDealsOn"))
                                            .append("&price=")
                                            .append(inputParamBundle.
                                                    getString("price").replace("$", "").
                                                    replaceAll(",", "").
                                                    trim())
                                                    .append("&category=")
                                                    .append(EncodingUtil.encodeParam(inputParamBundle
                                                            .getString("category"), false))
                                                            .append("&imageURL=")
                                                            .append(
                                                                    EncodingUtil.encodeParam(inputParamBundle
                                                                            .getString("imageURL"),
                                                                            false))
                                                                            .append("&alertType=")
                                                                            .append(EncodingUtil.encodeParam(inputParamBundle
                                                                                    .getString("alertType"),
                                                                                    false))
                                                                                    .append("&manuPartNumber=")
                                                                                    .append(EncodingUtil
                                                                                            .encodeParam(inputParamBundle
                                                                                                    .getString("manuPartNumber"),
                                                                                                    false))
                                                                                                    .append("&upc=")
                                                                                                    .append(EncodingUtil.encodeParam(
                                                                                                            inputParamBundle.getString("upc"),
                                                                                                            false));
                // jsonData holds this form body, not JSON; nothing set earlier is lost, since only
                // mode 1 fills jsonData in the first switch.
                jsonData = builder.toString();

                networkResponse = NetworkConnection.requestWithBody(url, NetworkConnection.Method.PUT, null, headers,
                        true, jsonData, false, context);
                responseMap = ShoppingAlertParser.parseStatus(networkResponse.body);
                // The comparison ignores case, so "success" also counts. Any other value or a
                // missing status leaves the local row untouched, and the server's status is still
                // returned.
                String status = (String) responseMap.get("response_status");
                if (status != null && status.equalsIgnoreCase("Success")) {

                    // Local columns get the raw bundle values, not the encoded ones sent to the
                    // server, so a price entered as " $1,299.00" is stored with its "$" and ",".
                    ContentValues alertDataValues = new ContentValues();
                    alertDataValues.put("SHOPPING_ALERT_LIST_KEYWORD", inputParamBundle.getString("keyword"));
                    alertDataValues.put("SHOPPING_ALERT_LIST_CATEGORY", inputParamBundle.getString("category"));
                    alertDataValues.put("SHOPPING_ALERT_LIST_PRICE", inputParamBundle.getString("price"));
                    alertDataValues.put("SHOPPING_ALERT_LIST_EMAIL_ON_STATUS", inputParamBundle.getString("emailOn"));
                    alertDataValues.put("SHOPPING_ALERT_LIST_PUSH_ON_STATUS", inputParamBundle.getString("pushOn"));
                    alertDataValues.put("SHOPPING_ALERT_LIST_ALERT_TYPE", inputParamBundle.getString("alertType"));
                    alertDataValues.put("SHOPPING_ALERT_LIST_IMAGE_URL", inputParamBundle.getString("imageURL"));
                    alertDataValues.put("SHOPPING_ALERT_LIST_LOCALDEALS_ON_STATUS", inputParamBundle.getString("localDealsOn"));
                    alertDataValues.put("SHOPPING_ALERT_LIST_UPC", inputParamBundle.getString("upc"));
                    alertDataValues.put("SHOPPING_ALERT_LIST_MANU_PART_NUMBER", inputParamBundle.getString("manuPartNumber"));
                    // Selects the row whose alert id column equals the id in the bundle; rows with
                    // other ids are left as they are.
                    String alertId = inputParamBundle.getString("alert_id");
                    List<ContentProviderOperation> operations =
                            new ArrayList<ContentProviderOperation>();
                    ContentProviderOperation operation =
                            ContentProviderOperation
                            .newUpdate(ShoppingAlertListTable.CONTENT_URI)
                            .withSelection(
                                    "SHOPPING_ALERT_LIST_ALERT_ID"
                                    + " = ?", new String[] { String.valueOf(alertId) })
                                    .withValues(alertDataValues).build();
                    operations.add(operation);
                    // The batch holds this single update. A provider failure surfaces as
                    // OperationApplicationException or RemoteException from doWork after the
                    // server has already accepted the change.
                    context.getContentResolver().applyBatch("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider",
                            (ArrayList<ContentProviderOperation>) operations);

                }
                break;

            case 2:
            case 3:
            case 6:
                // All three delete modes send a DELETE without a body; the local follow-up depends
                // on the mode, which handleDeleteResponse reads from the static field.
                networkResponse = NetworkConnection.request(url, NetworkConnection.Method.DELETE, null,
                        headers, false, context);
                responseMap = ShoppingAlertParser.parseStatus(networkResponse.body);
                handleDeleteResponse(responseMap, inputParamBundle, context);
                break;

            case 5:
                // Fetch-all is a GET sent through requestWithBody with a null body.
                networkResponse = NetworkConnection.requestWithBody(url, NetworkConnection.Method.GET,
                        null, headers, true, null, false, context);
                responseMap = ShoppingAlertParser.parseShoppingAlerts(networkResponse.body);
                // Insert the Shopping Alert list into the db.
                ArrayList<ShoppingAlert> shoppingAlertList =
                        (ArrayList<ShoppingAlert>) responseMap.get("shopping_alert_list");
                // The server's list replaces the whole local table. A failed fetch has no list and
                // leaves the table as it is.
                if (shoppingAlertList != null)
                    replaceAlertList(shoppingAlertList, context);
                break;

            default:
                throw new URISyntaxException("Worker mode not set.",
                        "DealHub: The caller for this method has not set the"+
                        "worker mode.");
        }

        // Every mode ends here with the parsed status, error code and error message; keys missing
        // from the parsed map are stored as null values.
        returnBundle.putString("response_status", (String) responseMap.get("response_status"));
        returnBundle.putString("error_code", (String) responseMap.get("error_code"));
        returnBundle.putString("error_msg", (String) responseMap.get("error_msg"));
        return returnBundle;
    }

    /**
     * Replaces the stored shopping alerts with the given list.
     *
     * @throws OperationApplicationException
     * @throws RemoteException
     */
    private static void replaceAlertList(ArrayList<ShoppingAlert> shoppingAlertList, Context context)
            throws OperationApplicationException, RemoteException {
        // A null list counts as zero alerts, and then the batch only clears the table.
        int count = shoppingAlertList != null ? shoppingAlertList.size() : 0;
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();

        // Clear the shopping alert table.
        ContentProviderOperation.Builder deleteBuilder =
                ContentProviderOperation.newDelete(ShoppingAlertListTable.CONTENT_URI);
        // The delete is queued first so that the inserts after it land in an empty table. An alert
        // held locally but absent from the server's list is therefore dropped.
        operations.add(deleteBuilder.build());
        // Each alert becomes an insert operation built by ShoppingAlertListTable and is appended
        // in list order.
        for (int i = 0; i < count; i++) {
            ShoppingAlertListTable
            .addInsertOperation(ShoppingAlertListTable.CONTENT_URI,
                    operations, shoppingAlertList.get(i));
        }
        // The delete and the inserts go to the provider as one batch, in the order they were
        // added.
        context.getContentResolver().applyBatch("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider",
                operations);
    }

    /**
     * Handle delete response
     *
     * @param responseMap Parsed response of the delete request.
     * @param inputParamBundle Map containing metadata for the delete.
     * @param context Context to interact with the framework.
     * @throws OperationApplicationException Thrown if the database batch operation fails.
     * @throws RemoteException Thrown if the db provider is not responding.
     */
    private static void handleDeleteResponse(HashMap<String, Object> responseMap,
            Bundle inputParamBundle, Context context) throws OperationApplicationException,
            RemoteException {
        // Nothing changes locally unless the server status equals "Success", ignoring case.
        String respStatus = (String) responseMap.get("response_status");
        String alertId = null;
        if (respStatus != null && respStatus.equalsIgnoreCase("Success")) {
            List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            // Mode 3 removes every row with a delete that has no selection.
            if (workerMode == 3) {
                ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation
                        .newDelete(ShoppingAlertListTable.CONTENT_URI);
                operations.add(deleteBuilder.build());
            } else if (workerMode == 2) {
                // Mode 2 accepts one id or a comma-separated list. For example, "12, 15" splits
                // into "12" and " 15", which is trimmed to "15"; the placeholders become "?,?",
                // giving SHOPPING_ALERT_LIST_ALERT_ID IN (?,?) bound to 12 and 15.
                alertId = inputParamBundle.getString("alert_id");
                String[] alertIds = String.valueOf(alertId).split(",");
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < alertIds.length; i++) {
                    alertIds[i] = alertIds[i].trim();
                    placeholders.append(i == 0 ? "?" : ",?");
                }
                // The ids are passed as selection arguments, one per placeholder, so their count
                // matches the placeholders built in the loop above.
                ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation
                        .newDelete(ShoppingAlertListTable.CONTENT_URI)
                        .withSelection("SHOPPING_ALERT_LIST_ALERT_ID" + " IN ("
                                + placeholders + ")", alertIds);
                operations.add(deleteBuilder.build());
            }

            // Mode 6 adds no operation, so an empty batch is applied and the table stays as it is.
            context.getContentResolver().applyBatch("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider",
                    (ArrayList<ContentProviderOperation>) operations);
        }
    }
}
