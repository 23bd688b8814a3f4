// Stand-in for LINE's free-coin receiver, an ad service: it logs the broadcast it was handed.
package jp.naver.line.freecoin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LineFreeCoinReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("LineTracker", "LineFreeCoinReceiver " + intent.getAction());
    }
}
