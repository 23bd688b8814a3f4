/*
 * Parses a purchase request from Unity and passes its four fields, in order, to
 * GameActivity.Unity_Purchase.
 */
package com.lanveno.tos.plugins;

import android.util.Log;

import com.tencent.tmgp.lanveno.tos.GameActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the Midas purchase that Unity asks for in JSON, as GameActivity.Unity_Purchase does.
 */
public class Payment {
    private static final String TAG = "Payment";

    /**
     * The request names TencentController.purchase's parameters, for example
     * {"amount": 60, "userLevel": 12, "platform": "qq", "unityState": "s1"}. Amount 0 lets the
     * user choose. A request that is no JSON object or lacks a key starts nothing.
     */
    public static void Show(String json_payment_request) {
        try {
            JSONObject request = new JSONObject(json_payment_request);
            // getInt and getString throw JSONException for a missing key. A partial request such
            // as {"amount": 60} therefore never reaches Unity_Purchase and is only logged with its
            // raw text.
            GameActivity.Unity_Purchase(request.getInt("amount"), request.getInt("userLevel"),
                    request.getString("platform"), request.getString("unityState"));
        } catch (JSONException e) {
            Log.e(TAG, "Bad payment request: " + json_payment_request, e);
        }
    }
}
