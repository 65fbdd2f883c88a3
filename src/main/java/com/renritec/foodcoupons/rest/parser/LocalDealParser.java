/*
 * Parses a local-deals reply into a HashMap whose "localDeals" entry is a flat ArrayList of
 * LocalDeal rows. When dealType is 5, the reply's "localCoupons" array is read directly, one row
 * per coupon. For any other dealType the "localStores" array is read instead. Each store or
 * category record there contributes one row per nested deal carrying the parent's name, link, key
 * and location, or a single placeholder row when it has no deals. populateBasicBrandCategoryInfo
 * fills those parent fields and derives a one-character grouping key from the name, and
 * "response_status" reports Success or Failure as in the other parsers.
 */
package com.renritec.foodcoupons.rest.parser;

import android.text.TextUtils;

import com.renritec.foodcoupons.rest.d.LocalDeal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static-only; the public parser is synchronized on the class object, so concurrent callers are
 * serialized.
 */
public final class LocalDealParser
{
    /**
     * dealType both picks the source array and is copied as text onto every row, e.g. 3 becomes
     * "3". A status other than "200" or "500" returns an empty map.
     */
    public synchronized static java.util.HashMap<String, Object> parseLocalDeals(
            String response, int dealType) throws JSONException
    {
        java.util.HashMap<String, Object> deals = new java.util.HashMap<String, Object>();
        JSONTokener tokener = new JSONTokener(response);
        JSONObject top = new JSONObject(tokener);

        String status = top.getString("status");
        if (status.equals("200"))
        {
            // A "200" reply counts as a failure only when "error" is present and "localStores" is
            // absent, so a reply with both is parsed as success. Unlike the "500" branch, only
            // "message" is copied here, never "msg".
            if (!top.has("localStores") && top.has("error"))
            {
                deals.put("response_status", "Failure");
                JSONObject error = top.getJSONObject("error");
                if (error.has("code"))
                {
                    deals.put("error_code", error.getString("code"));
                }
                if (error.has("message"))
                {
                    deals.put("error_msg", error.getString("message"));
                }
            }
            else
            {
                deals.put("response_status", "Success");
                // The chosen array is required: getString throws JSONException when it is missing,
                // e.g. a type-5 reply without "localCoupons" and without "error".
                String dealKey = "";
                if (dealType == 5)
                {
                    dealKey = "localCoupons"; 
                }
                else
                {
                    dealKey = "localStores"; 
                }
                java.util.ArrayList<LocalDeal> array = new java.util.ArrayList<LocalDeal>();
                if (dealType == 5)
                {
                    JSONArray tempArray = new JSONArray(
                            new JSONTokener(top.getString(dealKey)));
                    for (int z = 0; z < tempArray.length(); z++)
                    {
                        JSONObject temp = tempArray.getJSONObject(z);

                        // Coupon rows are built straight from each element with no parent record,
                        // so name, nameKey, logo, whereToGo and key are not set on them.
                        LocalDeal localDeal = new LocalDeal();
                        localDeal.dealType = "" + dealType;

                        if (temp.has("title"))
                        {
                            localDeal.title = temp.getString("title");
                        }
                        if (temp.has("dealID"))
                        {
                            localDeal.dealId = temp.getString("dealID");
                        }
                        if (temp.has("description"))
                        {
                            localDeal.description = temp.getString("description");
                        }
                        if (temp.has("expiryDate"))
                        {
                            localDeal.expiryDate = temp.getString("expiryDate");
                        }
                        if (temp.has("url"))
                        {
                            localDeal.url = temp.getString("url");
                        }
                        if (temp.has("picture"))
                        {
                            localDeal.picture = temp.getString("picture");
                        }
                        if (temp.has("couponCode"))
                        {
                            // couponCode is read only for coupon rows, and saveText only for the
                            // store deals below.
                            localDeal.couponCode = temp.getString("couponCode");
                        }

                        if (temp.has("lat"))
                        {
                            localDeal.latitude = temp.getString("lat");
                        }
                        if (temp.has("lon"))
                        {
                            localDeal.longitude = temp.getString("lon");
                        }
                        if (temp.has("distance"))
                        {
                            localDeal.distance = temp.getString("distance");
                        }
                        if (temp.has("provider"))
                        {
                            localDeal.provider = temp.getString("provider");
                        }
                        array.add(localDeal);
                    }
                }
                else
                {
                    JSONArray tempArray = new JSONArray(
                            new JSONTokener(top.getString(dealKey)));
                    for (int z = 0; z < tempArray.length(); z++)
                    {
                        // Each element is a store or category record, and its "localDeals" list
                        // decides how many rows it produces. n deals give n rows, while an empty
                        // list or no list gives one row holding only the parent fields, so every
                        // parent appears at least once.
                        JSONObject temp = tempArray.getJSONObject(z);

                        if (temp.has("localDeals"))
                        {
                            JSONArray localDeals = new JSONArray(
                                    new JSONTokener(temp.getString("localDeals")));
                            if (localDeals.length() > 0)
                            {
                                for (int t = 0; t < localDeals.length(); t++)
                                {
                                    JSONObject local = localDeals.getJSONObject(t);

                                    // A store with 3 deals yields three rows, each with
                                    // numLocalDeal "3"; placeholder rows never get numLocalDeal.
                                    LocalDeal localDeal = new LocalDeal();
                                    //Each local deal row carries the number of deals of its store/category
                                    localDeal.numLocalDeal = "" + localDeals.length();
                                    //setting store/category attrs for each local deal row
                                    populateBasicBrandCategoryInfo(temp, dealType, localDeal);

                                    if (local.has("title"))
                                    {
                                        localDeal.title = local.getString("title");
                                    }
                                    if (local.has("dealID"))
                                    {
                                        localDeal.dealId = local.getString("dealID");
                                    }
                                    if (local.has("description"))
                                    {
                                        localDeal.description =
                                                local.getString("description");
                                    }
                                    if (local.has("expiryDate"))
                                    {
                                        localDeal.expiryDate =
                                                local.getString("expiryDate");
                                    }
                                    if (local.has("url"))
                                    {
                                        localDeal.url = local.getString("url");
                                    }
                                    if (local.has("picture"))
                                    {
                                        localDeal.picture = local.getString("picture");
                                    }
                                    if (local.has("saveText"))
                                    {
                                        localDeal.saveText = local.getString("saveText");
                                    }

                                    // Location and provider always come from the parent record and
                                    // never from the individual deal, so all rows of one store
                                    // share its coordinates and distance.
                                    if (temp.has("lat"))
                                    {
                                        localDeal.latitude = temp.getString("lat");
                                    }
                                    if (temp.has("lon"))
                                    {
                                        localDeal.longitude = temp.getString("lon");
                                    }
                                    if (temp.has("distance"))
                                    {
                                        localDeal.distance = temp.getString("distance");
                                    }
                                    if (temp.has("provider"))
                                    {
                                        localDeal.provider = temp.getString("provider");
                                    }

                                    array.add(localDeal);
                                }
                            }
                            else
                            {
                                // Placeholder row for a parent whose localDeals list is empty; it
                                // has dealType and the parent fields but no deal fields.
                                LocalDeal localDeal = new LocalDeal();
                                populateBasicBrandCategoryInfo(temp, dealType, localDeal);
                                array.add(localDeal);
                            }
                        }
                        else
                        {
                            // Same placeholder when the parent has no "localDeals" key at all.
                            LocalDeal localDeal = new LocalDeal();
                            populateBasicBrandCategoryInfo(temp, dealType, localDeal);
                            array.add(localDeal);
                        }
                    }
                }
                deals.put("localDeals", array);
            }
        }
        else if (status.equals("500"))
        {
            deals.put("response_status", "Failure");
            JSONObject error = top.getJSONObject("error");
            if (error.has("code"))
            {
                deals.put("error_code", error.getString("code"));
            }
            if (error.has("message"))
            {
                deals.put("error_msg", error.getString("message"));
            }
            else if (error.has("msg"))
            {
                deals.put("error_msg", error.getString("msg"));
            }
        }
        return deals;
    }

    /**
     * Copies store and category attributes from a parent record onto a row. Store keys are applied
     * before category keys, so when a record has both, categoryName, categoryLink and categoryKey
     * overwrite the store's name, whereToGo and key.
     */
    private static void populateBasicBrandCategoryInfo(JSONObject json,
            int dealType, LocalDeal localDeal) throws JSONException
    {
        localDeal.dealType = "" + dealType;
        if (json.has("storeName"))
        {
            localDeal.name = json.getString("storeName");
            // The empty check keeps substring(0, 1) from throwing on an empty name; in that case
            // nameKey is left untouched.
            if (!TextUtils.isEmpty(localDeal.name))
            {
                // nameKey is the upper-cased first character, e.g. "pizza place" gives "P", while
                // "24 Hour Deli" or "&Co" give "#". With Android's UTF-8 default charset, a
                // non-ASCII first letter starts with a byte outside 33..47, so "éclair" keeps "É".
                localDeal.nameKey =
                        localDeal.name.substring(0, 1).toUpperCase();
                byte[] asciiName = localDeal.nameKey.getBytes();
                // Digits and ASCII punctuation 33..47 are grouped under "#"
                if (Character.isDigit(localDeal.nameKey.charAt(0))
                        || ((asciiName[0] >= 33) && (asciiName[0] <= 47)))
                {
                    localDeal.nameKey = "#";
                }
            }
        }
        if (json.has("storeLogo"))
        {
            localDeal.logo = json.getString("storeLogo");
        }
        if (json.has("storeLink"))
        {
            localDeal.whereToGo = json.getString("storeLink");
        }
        if (json.has("storeKey"))
        {
            localDeal.key = json.getString("storeKey");
        }

        if (json.has("categoryName"))
        {
            // Same derivation as for storeName, so the category's name and nameKey replace any
            // store values set above.
            localDeal.name = json.getString("categoryName");
            if (!TextUtils.isEmpty(localDeal.name))
            {
                localDeal.nameKey =
                        localDeal.name.substring(0, 1).toUpperCase();
                byte[] asciiName = localDeal.nameKey.getBytes();
                if (Character.isDigit(localDeal.nameKey.charAt(0))
                        || ((asciiName[0] >= 33) && (asciiName[0] <= 47)))
                {
                    localDeal.nameKey = "#";
                }
            }
        }
        if (json.has("categoryLink"))
        {
            localDeal.whereToGo = json.getString("categoryLink");
        }
        if (json.has("categoryKey"))
        {
            localDeal.key = json.getString("categoryKey");
        }

        // Coordinates, distance and provider are kept as the server's strings with no numeric
        // parsing; absent keys leave the row's fields untouched.
        if (json.has("lat"))
        {
            localDeal.latitude = json.getString("lat");
        }
        if (json.has("lon"))
        {
            localDeal.longitude = json.getString("lon");
        }
        if (json.has("distance"))
        {
            localDeal.distance = json.getString("distance");
        }
        if (json.has("provider"))
        {
            localDeal.provider = json.getString("provider");
        }
    }
}
