// Stand-in for Midas payment's set-up calls: they only log what they are given.
package com.pay;

import android.app.Activity;
import android.util.Log;

public class AndroidPay {
    private static final String TAG = "AndroidPay";

    public static void Initialize(Activity activity) {
        Log.i(TAG, "Initialize " + activity.getClass().getName());
    }

    public static void setOfferId(String offerId) {
        Log.i(TAG, "setOfferId " + offerId);
    }

    public static void setEnv(String env) {
        Log.i(TAG, "setEnv " + env);
    }

    public static void setLogEnable(boolean enable) {
        Log.i(TAG, "setLogEnable " + enable);
    }
}
