// Stand-in for Tencent MSDK's platform API: there are no QQ or WeChat apps or servers here.
// WGLogin signs in a stand-in account of the asked platform and keeps it as the one login record;
// the observer hears of it from the main looper half a second later, as when a login comes back
// from the other app and is checked with its server.
// Shares are logged and answered as sent; a wake-up comes from an intent that carries the extras
// WAKEUP_PLATFORM (int) and WAKEUP_OPEN_ID.
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.msdk.WeGame;
import com.tencent.msdk.consts.EPlatform;

import java.util.UUID;

public class WGPlatform {
    public static final String WAKEUP_PLATFORM = "stand_in_wakeup_platform";
    public static final String WAKEUP_OPEN_ID = "stand_in_wakeup_open_id";
    private static final String TAG = "WGPlatform";
    private static final long HOUR_SECONDS = 3600;
    private static final long LOGIN_CHECK_MILLIS = 500;

    /** The flag every login reports, 0 for success; a test sets -1 to try a failing network. */
    public static int loginFlag = 0;

    private static Activity activity;
    private static WGPlatformObserver observer;
    private static LoginRet record;

    public static void Initialized(Activity gameActivity, MsdkBaseInfo info) {
        activity = gameActivity;
        Log.i(TAG, "Initialized: QQ app " + info.qqAppId + ", WeChat app " + info.wxAppId + ", offer " + info.offerId);
    }

    public static void WGSetPermisson(int permissions) {
        Log.i(TAG, "WGSetPermisson " + permissions);
    }

    public static void WGSetObserver(WGPlatformObserver platformObserver) {
        observer = platformObserver;
    }

    public static void handleCallback(Intent intent) {
        if (intent != null && intent.hasExtra(WAKEUP_PLATFORM) && intent.hasExtra(WAKEUP_OPEN_ID)) {
            WakeupRet ret = new WakeupRet();
            ret.platform = intent.getIntExtra(WAKEUP_PLATFORM, 0);
            ret.open_id = intent.getStringExtra(WAKEUP_OPEN_ID);
            observer.OnWakeupNotify(ret);
        }
    }

    private static TokenRet token(int type, long expiration) {
        TokenRet token = new TokenRet();
        token.type = type;
        token.value = UUID.randomUUID().toString().replace("-", "");
        token.expiration = expiration;
        return token;
    }

    private static void copy(LoginRet from, LoginRet to) {
        to.flag = from.flag;
        to.platform = from.platform;
        to.open_id = from.open_id;
        to.pf = from.pf;
        to.pf_key = from.pf_key;
        to.token.clear();
        for (TokenRet t : from.token) {
            TokenRet tokenCopy = new TokenRet();
            tokenCopy.type = t.type;
            tokenCopy.value = t.value;
            tokenCopy.expiration = t.expiration;
            to.token.add(tokenCopy);
        }
    }

    public static void WGLogin(EPlatform platform) {
        boolean qq = platform == EPlatform.ePlatform_QQ;
        Log.i(TAG, "WGLogin " + platform + ", flag " + loginFlag);
        LoginRet ret = new LoginRet();
        ret.flag = loginFlag;
        ret.platform = qq ? WeGame.QQPLATID : WeGame.WXPLATID;
        if (loginFlag == 0) {
            long now = System.currentTimeMillis() / 1000;
            ret.open_id = qq ? "QQ_STAND_IN_OPENID" : "WX_STAND_IN_OPENID";
            ret.pf = qq ? "qq_m_qq-stand-in" : "wechat_wx-stand-in";
            ret.pf_key = "pf_key_" + UUID.randomUUID().toString().substring(0, 8);
            if (qq) {
                ret.token.add(token(1, now + 2 * HOUR_SECONDS));
                ret.token.add(token(2, now + 2 * HOUR_SECONDS));
            } else {
                ret.token.add(token(3, now + 2 * HOUR_SECONDS));
                ret.token.add(token(5, now + 720 * HOUR_SECONDS));
            }
            record = ret;
        }
        final LoginRet notified = new LoginRet();
        copy(ret, notified);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                observer.OnLoginNotify(notified);
            }
        }, LOGIN_CHECK_MILLIS);
    }

    /** Lets the login record's tokens run out, as time would; a test calls it. */
    public static void expireTokens() {
        for (TokenRet t : record.token) {
            t.expiration = System.currentTimeMillis() / 1000 - 1;
        }
    }

    public static void WGLogout() {
        Log.i(TAG, "WGLogout");
        record = null;
    }

    public static int WGGetLoginRecord(LoginRet ret) {
        if (record == null) {
            return 0;
        }
        copy(record, ret);
        return record.platform;
    }

    public static void WGRefreshWXToken() {
        Log.i(TAG, "WGRefreshWXToken");
        if (record != null && record.platform == WeGame.WXPLATID) {
            for (TokenRet t : record.token) {
                if (t.type == 3) {
                    t.expiration = System.currentTimeMillis() / 1000 + 2 * HOUR_SECONDS;
                }
            }
        }
    }

    private static void shared(String what) {
        Log.i(TAG, what);
        ShareRet ret = new ShareRet();
        ret.flag = 0;
        observer.OnShareNotify(ret);
    }

    public static void WGSendToQQ(int scene, String title, String desc, String url, String imgUrl, int imgUrlLen) {
        shared("WGSendToQQ scene " + scene + ": " + title + ", " + desc + ", " + url + ", image " + imgUrl + " (" + imgUrlLen + ")");
    }

    public static void WGSendToQQWithPhoto(int scene, String imgFilePath) {
        shared("WGSendToQQWithPhoto scene " + scene + ": " + imgFilePath);
    }

    public static void WGSendToWeixin(int scene, String title, String desc, String url, String mediaTagName, byte[] thumbImgData, int thumbImgDataLen) {
        shared("WGSendToWeixin scene " + scene + ": " + title + ", " + desc + ", " + url + ", " + mediaTagName + ", image bytes " + thumbImgDataLen);
    }

    public static void WGSendToWeixinWithPhoto(int scene, String mediaTagName, byte[] imgData, int imgDataLen) {
        shared("WGSendToWeixinWithPhoto scene " + scene + ": " + mediaTagName + ", image bytes " + imgDataLen);
    }

    public static boolean WGIsPlatformInstalled(EPlatform platform) {
        String packageName = platform == EPlatform.ePlatform_QQ ? "com.tencent.mobileqq" : "com.tencent.mm";
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean WGIsPlatformSupportApi(EPlatform platform) {
        return WGIsPlatformInstalled(platform);
    }

    public static String WGGetChannelId() {
        return "10000";
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // It is only logged; MSDK's onActivityResult passes the result on so that a QQ login can
        // finish.
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
