/*
 * Receives broadcasts and passes them on to SDK receivers. In package variants whose name contains
 * the zh id, every intent first goes to the LINE free-coin receiver. After that, only Play Store
 * install-referrer broadcasts continue, and they are handed to Google Analytics' campaign
 * receiver.
 */
package com.lanveno.tos.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

import jp.naver.line.freecoin.sdk.LineFreeCoinReceiver;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        ApplicationInfo app = context.getApplicationInfo();
        if(app.packageName.contains("com.lanveno.tos.zh")) {
            new LineFreeCoinReceiver().onReceive(context, receivedIntent);
        }

        String action = receivedIntent.getAction();

        // Any action other than the install referrer stops here, so campaign tracking only ever
        // sees install referrals.
        if( !action.equals("com.android.vending.INSTALL_REFERRER") )
            return;

        new CampaignTrackingReceiver().onReceive(context, receivedIntent);

        String referrerString = "";
        try {
            if( receivedIntent.hasExtra("referrer"))
                referrerString = receivedIntent.getStringExtra("referrer");
        } catch( Exception ex ) {
        }
    }
}
