/*
 * Parses history replies into flat HashMaps. parseStatusResponse only reports success or failure.
 * parseHistory also flattens up to four nested history sections (news, product, QR code, wish)
 * into one ArrayList of HistoryItem under "history_list", tagging each item in whichHistory with
 * its section name. Both methods read the top-level "status", treat "200" as a normal reply and
 * "500" as a failure carrying an "error" object, and on failure copy "error_code" and "error_msg"
 * (from "message", else "msg"). Both lock the class object, so they never run concurrently with
 * each other.
 */
package com.renritec.foodcoupons.rest.parser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.renritec.foodcoupons.rest.d.HistoryItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static-only holder for the two history parsers.
 */
public final class HistoryParser
{
    /**
     * response_status is Success for a "200" reply without "error" and Failure for "200" with
     * "error" or for "500"; any other status gives an empty map.
     */
    public synchronized static java.util.HashMap<String, Object> parseStatusResponse(String response)
        throws JSONException
    {
        java.util.HashMap<String, Object> history = new java.util.HashMap<String, Object>();
        JSONTokener tokener = new JSONTokener(response);
        JSONObject top = new JSONObject(tokener);
        // Throws JSONException when "status" is missing; getJSONObject below also throws when a
        // failure reply lacks an "error" object.
        String status = top.getString("status");
        if (status.equals("200"))
        {
            if (top.has("error"))
            {
                history.put("response_status", "Failure");
                JSONObject error = top.getJSONObject("error");
                if (error.has("code"))
                {
                    history.put("error_code", error.getString("code"));
                }
                if (error.has("message"))
                {
                    history.put("error_msg", error.getString("message"));
                }
                else if (error.has("msg"))
                {
                    history.put("error_msg", error.getString("msg"));
                }
            }
            else
            {
                history.put("response_status", "Success");
            }
        }
        else if (status.equals("500"))
        {
            history.put("response_status", "Failure");
            JSONObject error = top.getJSONObject("error");
            if (error.has("code"))
            {
                history.put("error_code", error.getString("code"));
            }
            if (error.has("message"))
            {
                history.put("error_msg", error.getString("message"));
            }
            else if (error.has("msg"))
            {
                history.put("error_msg", error.getString("msg"));
            }
        }
        return history;
    }

    /**
     * Builds the map for one history page: the paging values "page", "nextPage" and "next", plus
     * "response_status" and "history_list". Which keys are present depends on the path taken. Most
     * paths end by adding "shopping_alert_list_bundle", but the empty-history path and the "200"
     * error path return before that step.
     */
    public synchronized static java.util.HashMap<String, Object> parseHistory(String response)
        throws JSONException
    {
        java.util.HashMap<String, Object> history = new java.util.HashMap<String, Object>();
        android.os.Bundle alertResultBundle = new android.os.Bundle();
        JSONTokener tokener = new JSONTokener(response);
        JSONObject top = new JSONObject(tokener);
        String status = top.getString("status");
        if (status.equals("200"))
        {
            // Takes the success path when there is no "error" member, or when an "Alert" member is
            // present even alongside "error". For example
            // {"status":"200","Alert":1,"error":{},"History":[]} is treated as success with an
            // empty list.
            if ((top.has("Alert")) || (!top.has("error")))
            {
                if (top.has("page"))
                {
                    // page and nextPage are stored as strings and next as a Boolean; each key is
                    // absent from the map when the reply lacks it.
                    history.put("page", top.getString("page"));
                }
                if (top.has("nextPage"))
                {
                    history.put("nextPage", top.getString("nextPage"));
                }
                if (top.has("next"))
                {
                    history.put("next", top.getBoolean("next"));
                }
                history.put("response_status", "Success");

                java.util.ArrayList<HistoryItem> array = new java.util.ArrayList<HistoryItem>();
                
                // "History" is required on this path, since getString throws if it is missing. Its
                // text is tokenized once only to check whether the first value is an array, and an
                // array of any content means an empty history list.
                if (!(new JSONTokener(top.getString("History")).nextValue() instanceof JSONArray))
                {
                    // The object form is parsed again from the same text. Each of its four
                    // sections is optional, and items are appended in a fixed order (news,
                    // product, QR code, wish), so the list is grouped by section, not by date.
                    JSONObject temp = new JSONObject(new JSONTokener(top.getString("History")));


                    //News History
                    if (temp.has("NewsHistory"))
                    {
                        // Each section value is read as text and parsed into a JSONArray, so a
                        // section that is not an array throws JSONException and aborts the whole
                        // parse; getJSONObject likewise throws for an element that is not an
                        // object.
                        JSONArray newsHistory = new JSONArray(
                                 new JSONTokener(temp.getString("NewsHistory")));
                        for (int i = 0; i < newsHistory.length(); i++)
                        {
                             JSONObject obj = newsHistory.getJSONObject(i);
                             HistoryItem item = new HistoryItem();
                             item.whichHistory = "NewsHistory";
                             if (obj.has("historyId"))
                             {
                                 item.historyId = obj.getString("historyId");
                             }
                             if (obj.has("newsId"))
                             {
                                 item.newsId = obj.getString("newsId");
                             }
                             // creationDate, content, link, manuPartNumber and guid skip an
                             // explicit JSON null and leave the item's field untouched; the other
                             // keys are copied whenever present.
                             if ((obj.has("creationDate")) && (!obj.isNull("creationDate")))
                             {
                                 item.creationDate = obj.getString("creationDate");
                             }
                             if (obj.has("title"))
                             {
                                 item.title = obj.getString("title");
                             }
                             if (obj.has("shortTitle"))
                             {
                                 item.shortTitle = obj.getString("shortTitle");
                             }
                             if (obj.has("salePrice"))
                             {
                                 item.salePrice = obj.getString("salePrice");
                             }
                             if (obj.has("picture"))
                             {
                                 item.picture = obj.getString("picture");
                             }
                             if (obj.has("pubDate"))
                             {
                                 item.pubDate = obj.getString("pubDate");
                             }
                             if (obj.has("expirationDate"))
                             {
                                 item.expirationDate = obj.getString("expirationDate");
                             }
                             if (obj.has("shipping"))
                             {
                                 item.shipping = obj.getString("shipping");
                             }
                             if ((obj.has("content")) && (!obj.isNull("content")))
                             {
                                 item.content = obj.getString("content");
                             }
                             if ((obj.has("link")) && (!obj.isNull("link")))
                             {
                                 item.link = obj.getString("link");
                             }
                             if (obj.has("brand"))
                             {
                                 item.brand = obj.getString("brand");
                             }
                             if (obj.has("vendor"))
                             {
                                 item.vendor = obj.getString("vendor");
                             }
                             if (obj.has("category"))
                             {
                                 item.category = obj.getString("category");
                             }
                             if ((obj.has("manuPartNumber")) && (!obj.isNull("manuPartNumber")))
                             {
                                 item.manuPartNumber = obj.getString("manuPartNumber");
                             }
                             if ((obj.has("guid")) && (!obj.isNull("guid")))
                             {
                                 item.guid = obj.getString("guid");
                             }
                             array.add(item);
                        }
                    }

                    //Product History
                    if (temp.has("ProductHistory"))
                    {
                        JSONArray productHistory = new JSONArray(
                                 new JSONTokener(temp.getString("ProductHistory")));
                        for (int i = 0; i < productHistory.length(); i++)
                        {
                             JSONObject obj = productHistory.getJSONObject(i);
                             HistoryItem item = new HistoryItem();
                             // Product items reuse the news-shaped fields: productId goes into
                             // newsId, pictureURL into picture and price into salePrice. Callers
                             // must check whichHistory before interpreting those fields.
                             item.whichHistory = "ProductHistory";
                             if (obj.has("historyId"))
                             {
                                 item.historyId = obj.getString("historyId");
                             }
                             if (obj.has("productId"))
                             {
                                 item.newsId = obj.getString("productId");
                             }
                             if ((obj.has("title")) && (!obj.isNull("title")))
                             {
                                 item.title = obj.getString("title");
                             }
                             if (obj.has("pictureURL"))
                             {
                                 item.picture = obj.getString("pictureURL");
                             }
                             if (obj.has("price"))
                             {
                                 item.salePrice = obj.getString("price");
                             }
                             if (obj.has("numOfSellers"))
                             {
                                 // numOfSellers is filled only for product items; scanCode is
                                 // shared with QR items, which store their decoded URL there.
                                 item.numOfSellers = obj.getString("numOfSellers");
                             }
                             if (obj.has("scanCode"))
                             {
                                 item.scanCode = obj.getString("scanCode");
                             }
                             if (obj.has("creationDate"))
                             {
                                 item.creationDate = obj.getString("creationDate");
                             }
                             array.add(item);
                        }
                    }

                    //QRCode History
                    if (temp.has("QRCodeHistory"))
                    {
                        JSONArray qrCodeHistory = new JSONArray(
                                 new JSONTokener(temp.getString("QRCodeHistory")));
                        for (int i = 0; i < qrCodeHistory.length(); i++)
                        {
                             JSONObject obj = qrCodeHistory.getJSONObject(i);
                             HistoryItem item = new HistoryItem();
                             item.whichHistory = "QRCodeHistory";
                             if (obj.has("historyId"))
                             {
                                 item.historyId = obj.getString("historyId");
                             }
                             if (obj.has("QRCodeURL"))
                             {
                                 try
                                 {
                                     // The QR code URL is percent-decoded as UTF-8 into scanCode.
                                     // URLDecoder also turns '+' into a space, so "a%2Fb+c"
                                     // becomes "a/b c".
                                     item.scanCode = URLDecoder.decode(obj.getString("QRCodeURL"),"UTF-8");
                                 }
                                 catch (UnsupportedEncodingException uee)
                                 {
                                     // UTF-8 is a charset every Java platform must support, but
                                     // the checked exception still has to be handled; in that case
                                     // the undecoded value is kept.
                                     item.scanCode = obj.getString("QRCodeURL");
                                 }
                             }
                             if ((obj.has("creationDate")) && (!obj.isNull("creationDate")))
                             {
                                 item.creationDate = obj.getString("creationDate");
                             }
                             array.add(item);
                        }
                    }

                    //Wish History
                    if (temp.has("WishHistory"))
                    {
                        JSONArray wishHistory = new JSONArray(
                                 new JSONTokener(temp.getString("WishHistory")));
                        for (int i = 0; i < wishHistory.length(); i++)
                        {
                             JSONObject obj = wishHistory.getJSONObject(i);
                             HistoryItem item = new HistoryItem();
                             // Wish items map wishId to newsId, keyword to title and imageURL to
                             // picture; wishType is set only for this section.
                             item.whichHistory = "WishHistory";
                             if (obj.has("historyId"))
                             {
                                 item.historyId = obj.getString("historyId");
                             }
                             if (obj.has("wishId"))
                             {
                                 item.newsId = obj.getString("wishId");
                             }
                             if ((obj.has("keyword")) && (!obj.isNull("keyword")))
                             {
                                 item.title = obj.getString("keyword");
                             }
                             if (obj.has("imageURL"))
                             {
                                 item.picture = obj.getString("imageURL");
                             }
                             if (obj.has("price"))
                             {
                                 item.salePrice = obj.getString("price");
                             }
                             if ((obj.has("wishType")) && (!obj.isNull("wishType")))
                             {
                                 item.wishType = obj.getString("wishType");
                             }
                             if (obj.has("category"))
                             {
                                 item.category = obj.getString("category");
                             }
                             if (obj.has("creationDate"))
                             {
                                 item.creationDate = obj.getString("creationDate");
                             }
                             array.add(item);
                        }
                    }
                    // Stores the merged list, which is empty when the History object has none of
                    // the four sections or all of them are empty arrays.
                    history.put("history_list", array);
                }
                else
                {
                    // An array instead of an object means no history; returned without the bundle
                    history.put("history_list", array);
                    return history;
                }
            }
            else if (top.has("error"))
            {
                // Reached only for a "200" reply with "error" and no "Alert". Like the
                // empty-history path, this path returns without adding the bundle key.
                history.put("response_status", "Failure");
                JSONObject error = top.getJSONObject("error");
                if (error.has("code"))
                {
                    history.put("error_code", error.getString("code"));
                }
                if (error.has("message"))
                {
                    history.put("error_msg", error.getString("message"));
                }
                else if (error.has("msg"))
                {
                    history.put("error_msg", error.getString("msg"));
                }
                return history;
            }
        }
        else if (status.equals("500"))
        {
            // A "500" reply falls through to the shared tail, so its map also carries the bundle
            // key.
            history.put("response_status", "Failure");
            JSONObject error = top.getJSONObject("error");
            if (error.has("code"))
            {
                history.put("error_code", error.getString("code"));
            }
            if (error.has("message"))
            {
                history.put("error_msg", error.getString("message"));
            }
            else if (error.has("msg"))
            {
                history.put("error_msg", error.getString("msg"));
            }
        }
        // Reached by the object-history success path, by the "500" path and by any other status;
        // for an unknown status this is the only entry in the map.
        history.put("shopping_alert_list_bundle", alertResultBundle);
        return history;
    }

}
