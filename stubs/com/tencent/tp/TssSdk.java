// Stand-in for the TSS anti-cheat SDK, whose native library can't be had here: it logs, and sends
// a small report of the user info through the game's callback, as the real SDK sends its data.
package com.tencent.tp;

import android.util.Log;

import java.nio.charset.Charset;

public class TssSdk {
    private static final String TAG = "TssSdk";
    private static ISendDataToSvr sendDataToSvr;

    public interface ISendDataToSvr {
        int sendDataToSvr(byte[] data, int length);
    }

    public static void init(TssSdkInitInfo info) {
        Log.i(TAG, "init game " + info.game_id);
    }

    public static void setgamestatus(TssSdkGameStatusInfo info) {
        Log.i(TAG, "setgamestatus " + info.game_status);
    }

    public static void setsenddatatosvrcb(ISendDataToSvr callback) {
        sendDataToSvr = callback;
    }

    public static void setuserinfo(TssSdkUserInfo info) {
        String appId = info.app_id_type == 2 ? info.app_id_str : String.valueOf(info.app_id_int);
        byte[] report = ("entry=" + info.entry_id + ";uin_type=" + info.uin_type + ";uin=" + info.uin_str
                + ";app_id=" + appId).getBytes(Charset.forName("UTF-8"));
        sendDataToSvr.sendDataToSvr(report, report.length);
    }
}
