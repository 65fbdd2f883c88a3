/*
 * Turns the JSON text of a server reply into a flat HashMap, for three kinds of reply: a login, a
 * plain status and an alerts reply. Each method tokenizes the text, reads the top-level "status"
 * and branches on it. "200" without an "error" member means success and copies the few payload
 * fields. "200" with "error", or "500", means failure and copies the error code and message.
 * Callers read "response_status" first; any other status yields an empty map that has no
 * "response_status" key.
 */
package com.renritec.foodcoupons.rest.parser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static parsers; static synchronized methods all lock the class object, so no two of
 * them run at once across threads.
 */
public final class AccountParser
{
    /**
     * On success the map holds "user_login_id" and "is_existing_user" when the reply has them. For
     * example {"status":"200","loginId":"u1","existing":true} gives user_login_id=u1,
     * is_existing_user=true and response_status=Success.
     */
    public synchronized static java.util.HashMap<String, Object> parseLogin(String response)
        throws JSONException
    {
        java.util.HashMap<String, Object> account = new java.util.HashMap<String, Object>();
        JSONTokener tokener = new JSONTokener(response);
        JSONObject top = new JSONObject(tokener);
        // getString throws JSONException when "status" is absent, so such a reply never yields a
        // map.
        String status = top.getString("status");
        if (status.equals("200"))
        {
            // A "200" reply can still carry an error object, and its presence alone decides
            // failure, whatever else the reply holds.
            if (top.has("error"))
            {
                account.put("response_status", "Failure");
                // getJSONObject throws JSONException if "error" is not an object, which aborts the
                // parse instead of returning a partial map.
                JSONObject error = top.getJSONObject("error");
                if (error.has("code"))
                {
                    account.put("error_code", error.getString("code"));
                }
                // "message" wins over "msg": with both present only "message" is stored, and with
                // neither the map has no "error_msg".
                if (error.has("message"))
                {
                    account.put("error_msg", error.getString("message"));
                }
                else if (error.has("msg"))
                {
                    account.put("error_msg", error.getString("msg"));
                }
            }
            else
            {
                if (top.has("loginId"))
                {
                    // get() keeps the JSON type the server sent, so callers must not assume a
                    // String here; when "loginId" is absent the key is simply missing.
                    account.put("user_login_id", top.get("loginId"));
                }
                if (top.has("existing"))
                {
                    account.put("is_existing_user", top.get("existing"));
                }
                account.put("response_status", "Success");
            }
        }
        else if (status.equals("500"))
        {
            account.put("response_status", "Failure");
            // A "500" reply must contain an "error" object, otherwise getJSONObject throws.
            JSONObject error = top.getJSONObject("error");
            if (error.has("code"))
            {
                account.put("error_code", error.getString("code"));
            }
            if (error.has("message"))
            {
                account.put("error_msg", error.getString("message"));
            }
            else if (error.has("msg"))
            {
                account.put("error_msg", error.getString("msg"));
            }
        }
        return account;
    }

    /**
     * Same status handling as parseLogin, but it copies no payload; only success or failure is
     * reported.
     */
    public synchronized static java.util.HashMap<String, Object> parseBasicResponse(String response)
        throws JSONException
    {
        java.util.HashMap<String, Object> account = new java.util.HashMap<String, Object>();
        JSONTokener tokener = new JSONTokener(response);
        JSONObject top = new JSONObject(tokener);
        String status = top.getString("status");
        if (status.equals("200"))
        {
            if (top.has("error"))
            {
                account.put("response_status", "Failure");
                JSONObject error = top.getJSONObject("error");
                if (error.has("code"))
                {
                    account.put("error_code", error.getString("code"));
                }
                if (error.has("message"))
                {
                    account.put("error_msg", error.getString("message"));
                }
                else if (error.has("msg"))
                {
                    account.put("error_msg", error.getString("msg"));
                }
            }
            else
            {
                account.put("response_status", "Success");
            }
        }
        else if (status.equals("500"))
        {
            account.put("response_status", "Failure");
            JSONObject error = top.getJSONObject("error");
            if (error.has("code"))
            {
                account.put("error_code", error.getString("code"));
            }
            if (error.has("message"))
            {
                account.put("error_msg", error.getString("message"));
            }
            else if (error.has("msg"))
            {
                account.put("error_msg", error.getString("msg"));
            }
        }
        return account;
    }

    public synchronized static java.util.HashMap<String, Object> parseAlerts(String response)
        throws JSONException
    {
        java.util.HashMap<String, Object> account = new java.util.HashMap<String, Object>();
        JSONTokener tokener = new JSONTokener(response);
        JSONObject top = new JSONObject(tokener);

        String status = top.getString("status");
        if (status.equals("200"))
        {
            if (top.has("error"))
            {
                account.put("response_status", "Failure");
                JSONObject error = top.getJSONObject("error");
                if (error.has("code"))
                {
                    account.put("error_code", error.getString("code"));
                }
                if (error.has("message"))
                {
                    account.put("error_msg", error.getString("message"));
                }
                else if (error.has("msg"))
                {
                    account.put("error_msg", error.getString("msg"));
                }
            }
            else
            {
                if (top.has("alerts"))
                {
                    // The raw "alerts" value is stored with its JSON type unchanged; without
                    // "alerts" the map still reports Success.
                    account.put("alert_status", top.get("alerts"));
                }
                account.put("response_status", "Success");
            }
        }
        else if (status.equals("500"))
        {
            account.put("response_status", "Failure");
            JSONObject error = top.getJSONObject("error");
            if (error.has("code"))
            {
                account.put("error_code", error.getString("code"));
            }
            if (error.has("message"))
            {
                account.put("error_msg", error.getString("message"));
            }
            else if (error.has("msg"))
            {
                account.put("error_msg", error.getString("msg"));
            }
        }
        return account;
    }
}
