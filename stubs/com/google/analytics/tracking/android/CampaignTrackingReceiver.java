// Stand-in for Google Analytics v3's campaign receiver: it logs the install referrer.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // It is only logged, whereas Google Analytics' receiver passes the referrer on to its
        // campaign service.
        Log.i("EasyTracker", "campaign referrer " + intent.getStringExtra("referrer"));
    }
}
