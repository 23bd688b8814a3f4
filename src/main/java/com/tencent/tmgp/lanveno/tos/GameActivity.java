/*
 * Unity player activity for the Tencent build. It loads two native libraries, creates one
 * TencentController and forwards lifecycle events and activity results to it. Its static Unity_*
 * entry points reach that controller through UnityPlayer.currentActivity, and UI-bound work such
 * as login, sharing, purchase and image download is posted to the UI thread. Results go back
 * through UnitySendMessage to the TencentManager object as '|'-separated strings. Fields taken
 * from login or payment data are URL-encoded so that a '|' inside a value can't split a field.
 */
package com.tencent.tmgp.lanveno.tos;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lanveno.tos.plugins.GaTracker;
import com.pay.api.APPayResponseInfo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class GameActivity extends UnityPlayerActivity {
    static {
        // Both libraries load when the class is first loaded, before any instance exists or
        // onCreate runs.
        System.loadLibrary("NativeRQD");
        System.loadLibrary("tersafe");
    }
	/**
	 * These are the method names Unity looks up on the TencentManager object.
	 * PURCHASE_LOGIN_CALLBACK and GET_LOGIN_DATA_CALLBACK hold the same name, so both reach one
	 * Unity method.
	 */
	private static final String PURCHASE_LOGIN_CALLBACK = "GetLoginDataCallBack";
	private static final String PURCHASE_RESULT_CALLBACK = "PurchaseResultCallBack";
	private static final String DOWNLOAD_IMAGE_CALLBACK = "DownloadImageCallback";
	private static final String WAKEUP_NOTIFY_CALLBACK = "WakeUpNotifyCallBack";
    private static final String TAG = "TencentController";
    private static final String TENCENT_MANAGER = "TencentManager";
    private static final String TLOG_CALLBACK = "SendTLogMessage";
    private static final String GET_LOGIN_DATA_CALLBACK = "GetLoginDataCallBack";
    private static final String SHARE_TO_TENCENT_CALLBACK = "ShareToTencentCallBack";


    private TencentController tencentController;

    public TencentController getTencentController() {
        return tencentController;
    }

    /**
     * The cast throws ClassCastException if Unity's current activity is not this class.
     */
    public static GameActivity getInstance() {
        return (GameActivity) UnityPlayer.currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Toast.makeText(this, "社区：bbs.community.example", Toast.LENGTH_LONG).show();

        super.onCreate(savedInstanceState);
        // Hands the Analytics tracker to GaTracker; until this runs, its tracking calls do
        // nothing.
        GaTracker.easyTracker = EasyTracker.getInstance(this);

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every task the system will report. On newer Android versions
        // the list is limited to the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        Log.e(TAG, "currentClass: " + getClass().getName() + " total tasks: " + taskInfo.size());
        for( ActivityManager.RunningTaskInfo task : taskInfo ) {
            // this activity sits on top of another task and is not its root: end the whole process
            if( task.topActivity.getClassName().equals(getClass().getName()) && task.numActivities > 1 && !isTaskRoot()) {
                Log.d(TAG, "killing this task ID:" + task.id + " taskID: " + getTaskId());
                // killProcess ends the app at once, so in that case the controller setup below
                // never runs.
                Process.killProcess(Process.myPid());
            }
        }

        // The controller is created once per instance and receives the saved state. The lifecycle
        // overrides below dereference it, so they depend on this having run.
        if (tencentController == null) {
            tencentController = new TencentController(this);
            tencentController.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tencentController.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        tencentController.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tencentController.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        tencentController.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        tencentController.onActivityResult(requestCode, resultCode, data);
    }


    private static boolean isActiveKill = false;

    private static String msg = "";
    public static String GetLog(){ return msg;}

    public static void Unity_Logout() {
        // The call returns as soon as the work is posted; the logout itself runs later on the UI
        // thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().getTencentController().logout();
            }
        });
    }

    public static void Unity_LoginQQ(final String state) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().getTencentController().loginQQ(state);
            }
        });
    }

    public static void Unity_LoginWeChat(final String state) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().getTencentController().loginWeChat(state);
            }
        });
    }

    /**
     * Returns 0 when ready, 1 when WeChat is not installed, and 2 when it is installed but its API
     * is not supported. The install check runs first, so an uninstalled app reports 1.
     */
    public static int Unity_IsWeChatReady() {
        if( ! TencentController.isWXInstalled() )
            return 1;
        if( ! TencentController.isWXAPISupport() )
            return 2;
        return 0;
    }

    /**
     * Returns 2 only when QQ is installed but its API is unsupported. When QQ is not installed
     * this returns 0, the same value as ready.
     */
    public static int Unity_IsQQReady() {
        if( TencentController.isQQInstalled(getInstance().getApplicationContext()) ) {
            if( ! TencentController.isQQAPISupport(getInstance().getApplicationContext()) ) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Builds eight '|'-separated, URL-encoded fields: openId, openKey, pf, pfKey, payToken,
     * sessionType, sessionId and channelId. With no login data the result is the empty string. For
     * example, an openId of "a|b c" is written as "a%7Cb+c", so it stays one field.
     */
    public static String Unity_GetLoginData() {
        String loginDataString = "";
        LoginData data = getInstance().getTencentController().getLoginData();
        if(null != data) {
            String channelId = getInstance().getTencentController().getChannelId();
            StringBuilder sb = new StringBuilder(1024);
            sb.append(encode(data.openId))
                    .append("|")
                    .append(encode(data.openKey))
                    .append("|")
                    .append(encode(data.pf))
                    .append("|")
                    .append(encode(data.pfKey))
                    .append("|")
                    .append(encode(data.payToken))
                    .append("|")
                    .append(encode(data.sessionType))
                    .append("|")
                    .append(encode(data.sessionId))
                    .append("|")
                    .append(encode(channelId));
            loginDataString = sb.toString();
        }
        return loginDataString;
    }

    public static String Unity_GetAppId() {
        String appId = getInstance().getTencentController().getAppId();
        // The app id and key are URL-encoded the same way as the login fields.
        appId = encode(appId);
        return appId;
    }

    public static String Unity_GetAppKey() {
        String appKey = getInstance().getTencentController().getAppKey();
        appKey = encode(appKey);
        return appKey;
    }
    
      /**
       * Sends flag and unityState as fields 9 and 10. The eight leading "|" keep those
       * positions when login data is empty.
       */
      public static void getLoginDataCallback(String flag, String unityState) {
        String loginData = Unity_GetLoginData();
        if ("" != loginData) {
            // For example, login fields o|k|pf|pk|t|st|sid|ch with flag 1 and state s give ten
            // fields ending in |1|s.
            loginData += "|" + flag + "|" + unityState;
            UnityPlayer.UnitySendMessage(TENCENT_MANAGER, GET_LOGIN_DATA_CALLBACK, loginData);
        } else {
            loginData = "||||||||" + flag + "|" + unityState;
            UnityPlayer.UnitySendMessage(TENCENT_MANAGER, GET_LOGIN_DATA_CALLBACK, loginData);
        }
    }

    public static void Unity_ShareToTencent( String title,  String description,
                                             String url,  String imagePath, int platform, int scene, String state, String extra) {
    	Log.d(TAG, "Unity_ShareToTencent called");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The image is sent by file path with null bytes. The byte-array variant below
                // passes an empty path instead, so each call supplies only one image source.
                getInstance().getTencentController().shareToTencent(title, description,
                        url, imagePath, null, platform, scene, state, extra);
            }
        });
    }

    public static void Unity_ShareImageToTencent( String title, String description,
                                                  String url, byte[] imageData, int platform, int scene, String state, String extra) {
    	Log.d(TAG, "Unity_ShareImageToTencent called");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().getTencentController().shareToTencent(title, description,
                        url, "",imageData, platform, scene, state, extra);
            }
        });
    }

    public static void Unity_SetPaymentEnvironment(boolean isPaymentTesting) {
        getInstance().getTencentController().SetPaymentEnvironment(isPaymentTesting);
    }
    
    // 获取PayToken(通过当前登陆态获取)
    public static String Unity_GetPayToken() {
        // When the pay token is not expired, the whole eight-field login string is returned, not
        // just the token.
        if (getInstance().getTencentController().isPayTokenExpired()) {
            return "";
        }
        return Unity_GetLoginData();
    }

   // 获取AccessToken(通过当前登陆态获取)
    public static String Unity_GetAccessToken() {
        if (getInstance().getTencentController().isAccessTokenExpired()) {
            return "";
        }
        return Unity_GetLoginData();
    }

   // AccessToken或者PayToken过期时，调用此函数进行刷新
    public static void Unity_RefreshToken(final String openId, final String loginChannel) {
        // The controller takes its arguments in a different order from this method: channel first,
        // then openId.
        getInstance().getTencentController().refreshToken(loginChannel, openId);
    }

    public static void Unity_Purchase(final int amount ,final int userLevel, final String loginType,final String zoneId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().getTencentController().purchase(amount, userLevel, loginType, zoneId);
            }
        });   
    }

    // 设置玩家信息用TSS的SDK上报
    public static void Unity_SafeSetUserInfo(String channelId) {
        // The channel name is matched without regard to case; any name other than qq or wechat
        // maps to NONE.
        getInstance().getTencentController().terSafeSetUserData(LoginData.getPlatform(channelId));
    }

    /**
     * Appends flag and unityState after the eight login-data fields.
     */
    public static void purchaseLoginCallBack(String flag, String unityState) {
        String loginData = Unity_GetLoginData();
        if (null != loginData) {
            loginData += "|" + flag + "|" + unityState;
            UnityPlayer.UnitySendMessage(TENCENT_MANAGER, PURCHASE_LOGIN_CALLBACK, loginData);
        } else {
            loginData = "||||||||" + flag + "|" + unityState;
            UnityPlayer.UnitySendMessage(TENCENT_MANAGER, PURCHASE_RESULT_CALLBACK, loginData);
        }
    }


    public static void purchaseResultCallBack(APPayResponseInfo payResponseInfo, String unityState) {
		//resultCode|realSaveNum|payChannel|payState|provideState|resultMsg|extendInfo|payReserve1|payReserve2|payReserve3
		String callbackParams;
		// A resultCode of -1 is reported as code 3, with "Relogin Failed" in the tenth field and
		// the eight fields between left empty.
		if (payResponseInfo.resultCode == -1) {
			callbackParams = "3|||||||||Relogin Failed";
		} else {
			// Overload resolution picks String.valueOf for int fields and URL encoding for String
			// fields, giving ten fields in the order listed above.
			callbackParams = encode(payResponseInfo.resultCode)+"|"+encode(payResponseInfo.realSaveNum)+"|"+encode(payResponseInfo.payChannel)+"|"+encode(payResponseInfo.payState)+"|"+encode(payResponseInfo.provideState)+"|"+encode(payResponseInfo.resultMsg)+"|"+encode(payResponseInfo.extendInfo)+"|"+encode(payResponseInfo.payReserve1)+"|"+encode(payResponseInfo.payReserve2)+"|"+encode(payResponseInfo.payReserve3);
		}
		// unityState becomes an eleventh field in both branches.
		callbackParams = callbackParams+"|"+unityState;
        UnityPlayer.UnitySendMessage(TENCENT_MANAGER, PURCHASE_RESULT_CALLBACK, callbackParams);
    }

    // 编码转换
    private static String encode(int i) {
        // A decimal int never contains '|', so it needs no escaping.
        return String.valueOf(i);
    }
    
    /**
     * URL-encodes as UTF-8, so spaces become '+' and '|' becomes %7C. Java requires UTF-8 support,
     * so the catch branch would only leave the empty string if it ever ran.
     */
    private static String encode(String oriString)
	{
		String tmpStr = "";
		try
		{
			tmpStr = URLEncoder.encode(oriString, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return tmpStr;
	}	


    public static void shareToTencentCallBack(String flag, String unityState) {
    	// Two fields, neither of them encoded, so a '|' inside flag would shift the fields Unity
    	// sees.
    	String callbackParams = flag + "|" + unityState;
    	UnityPlayer.UnitySendMessage(TENCENT_MANAGER, SHARE_TO_TENCENT_CALLBACK, callbackParams);
    }
    
    public static void tlogCallBack(String str) {
    	UnityPlayer.UnitySendMessage(TENCENT_MANAGER, TLOG_CALLBACK, str);
    }

    /**
     * URLs and paths are paired by index, and filePathList must be at least as long as urlList or
     * indexing throws. The downloads are started in list order on the UI thread.
     */
    public static void Unity_BatchDownloadImage(final String[] urlList, final String[] filePathList) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TencentController controller = getInstance().getTencentController();
                for (int i = 0; i < urlList.length; i++)
                    controller.downloadImage(urlList[i], filePathList[i]);
            }
        });
    }

    public static void batchDownloadImageCallBack(String msg) {
	    UnityPlayer.UnitySendMessage(TENCENT_MANAGER, DOWNLOAD_IMAGE_CALLBACK, msg);
	}
	
	public static void WakeUpNotifyCallBack(int msgId) {
        // The id is sent as its decimal string.
        String msgIdStr = String.valueOf(msgId);
	    UnityPlayer.UnitySendMessage(TENCENT_MANAGER, WAKEUP_NOTIFY_CALLBACK, msgIdStr);
	}
}
