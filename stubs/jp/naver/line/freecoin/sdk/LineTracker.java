// Stand-in for LINE's free-coin tracker, an ad service: it logs each call.
package jp.naver.line.freecoin.sdk;

import android.content.Context;
import android.util.Log;

public class LineTracker {
    private static final String TAG = "LineTracker";
    private static final LineTracker instance = new LineTracker();

    public static void startTracker(Context context) {
        Log.i(TAG, "startTracker " + context.getPackageName());
    }

    public static LineTracker getInstance() {
        return instance;
    }

    public void sendInstallEvent() {
        Log.i(TAG, "sendInstallEvent");
    }
}
