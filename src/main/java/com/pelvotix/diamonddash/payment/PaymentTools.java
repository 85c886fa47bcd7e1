/*
 * Static helpers for the payment code. One pulls product id strings out of a JSON object. Two read
 * an integer response code from a Bundle or from an Intent's extras, returning 0 when no code is
 * present and -1008 for a value of unexpected type. The last maps such a code to a message from
 * the PaymentConsts tables.
 */
package com.pelvotix.diamonddash.payment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTools {

    private static final String TAG = "PaymentTools";

    /**
     * Expects an object such as {"items":[{"id":"a"},{"id":"b"}]} with jsonName "items", giving
     * [a, b]. A missing or non-array key yields an empty list, while an element that is not an
     * object or lacks "id" throws JSONException.
     */
    public static ArrayList<String> parseProductIDsFromJSON( final String aProductIDs, final String jsonName ) throws JSONException {
        ArrayList<String> productIds = new ArrayList<String>();
        JSONObject json = new JSONObject(aProductIDs);
        JSONArray jsonIDs = json.optJSONArray( jsonName );
        if (jsonIDs != null) {
            for (int i = 0; i < jsonIDs.length(); i++) {
                JSONObject productInfo = jsonIDs.getJSONObject(i);
                productIds.add(productInfo.getString("id"));
            }
        }
        return productIds;
    }

    public static int getGoogleResponseCodeFromBundle(final Bundle bundle) {
        Object responseCodeObj = bundle.get("RESPONSE_CODE");
        if (responseCodeObj == null) {
            Log.d(TAG, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (responseCodeObj instanceof Long) {
            // A Long code is narrowed to int by the cast, dropping its high bits.
            return (int) ((Long)responseCodeObj).longValue();
        } else if (responseCodeObj instanceof Integer) {
            return ((Integer)responseCodeObj).intValue();
        } else {
            Log.d(TAG, "Unexpected type for bundle response code: "
                    + responseCodeObj.getClass().getName());
            return -1008;
        }
    }

    public static int getGoogleResponseCodeFromIntent(final Intent intent) {
        Object responseCodeObj = null;
        Bundle bundle = intent.getExtras();
        // An Intent without extras is treated like one without the key.
        if( bundle != null )
            responseCodeObj = bundle.get("RESPONSE_CODE");
        if (responseCodeObj == null) {
            Log.d(TAG, "Intent with no response code, assuming OK (known issue)");
            return 0;
        }
        else if (responseCodeObj instanceof Long) {
            return (int) ((Long)responseCodeObj).longValue();
        } else if (responseCodeObj instanceof Integer) {
            return ((Integer)responseCodeObj).intValue();
        } else {
            Log.d(TAG, "Unexpected type for intent response code: "
                    + responseCodeObj.getClass().getName());
            return -1008;
        }
    }

    public static String getGoogleResponseDesc(final int aCode ) {
        String strDesc;
        // Codes at or below -1000 index RESPONSE_MESSAGES by their distance from -1000, so -1003
        // gives index 3. Codes from -999 to -1 fall to the else branch and come back as "<code>:
        // Unknown".
        if( aCode <= -1000 )
        {
            int index = Math.abs( aCode + 1000 );
            if( index >= 0 && index < PaymentConsts.RESPONSE_MESSAGES.length )
            {
                strDesc = PaymentConsts.RESPONSE_MESSAGES[index];
            }
            else
            {
                strDesc = String.valueOf( aCode ) + ": Unknown Response Error";
            }
        }
        else
        {
            if( aCode >= 0 && aCode < PaymentConsts.PURCHASE_MESSAGES.length )
            {
                strDesc = PaymentConsts.PURCHASE_MESSAGES[aCode];
            }
            else
            {
                strDesc = String.valueOf( aCode ) + ": Unknown";
            }
        }
        return strDesc;
    }
}
