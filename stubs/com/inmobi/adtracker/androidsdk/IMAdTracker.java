// Stand-in for InMobi's ad tracker, an ad service: it logs each call with what it was given.
package com.inmobi.adtracker.androidsdk;

import android.content.Context;
import android.util.Log;

public class IMAdTracker {
    private static final String TAG = "IMAdTracker";
    private static final IMAdTracker instance = new IMAdTracker();

    public static IMAdTracker getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        Log.i(TAG, "init " + appId);
    }

    public void reportAppDownloadGoal() {
        Log.i(TAG, "reportAppDownloadGoal");
    }

    public void reportCustomGoal(String goalName) {
        Log.i(TAG, "reportCustomGoal " + goalName);
    }
}
