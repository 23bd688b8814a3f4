/*
 * Connects the game's GameActivity callbacks to WGPlatform login and sharing, the AndroidPay
 * recharge view and TssSdk status reporting. Each public operation (loginQQ, loginWeChat,
 * shareToTencent, purchase, refreshToken) records an operation state and an opaque Unity state
 * string before asking the SDK to act. The asynchronous login, share and pay notifications then
 * read and clear that state to pick which GameActivity callback gets the result. A successful or
 * restored login becomes loginData through assignLoginData, and later calls check token expiry
 * against the SDK's stored login record. WeChat link shares and batch image saves go through an
 * image download whose completion finds its pending arguments in tempImageDict, keyed by image
 * URL.
 */
package com.tencent.tmgp.lanveno.tos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.lanveno.network.ApiConnectTaskBitmap;
import com.lanveno.network.IAsyncTaskCompleteListener;
import com.pay.AndroidPay;
import com.pay.api.APPayGameService;
import com.pay.api.APPayOpenService;
import com.pay.api.APPayResponseInfo;
import com.pay.api.IAPPayGameServiceCallBack;
import com.pay.api.IAPPayOpenServiceCallBack;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.tmgp.lanveno.tos.LoginData.LoginPlatform;
import com.tencent.tp.TssSdk;
import com.tencent.tp.TssSdkGameStatusInfo;
import com.tencent.tp.TssSdkInitInfo;
import com.tencent.tp.TssSdkUserInfo;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Acts as the listener for finished bitmap downloads and as the delegate for both AndroidPay
 * services, so SDK results arrive back on this object.
 */
public class TencentController implements IAsyncTaskCompleteListener<Bitmap>, IAPPayGameServiceCallBack, IAPPayOpenServiceCallBack
{
	/**
	 * Registered with WGPlatform in onCreate; it only forwards each SDK notification to the
	 * matching execute method of the outer instance.
	 */
	class WGPlatformCallback implements WGPlatformObserver
	{

		@Override
		public void OnLoginNotify(LoginRet ret)
		{
			executeOnLoginNotify(ret);
		}

		@Override
		public void OnShareNotify(ShareRet ret)
		{
			executeOnShareNotify(ret);
		}

		@Override
		public void OnWakeupNotify(WakeupRet ret)
		{
			executeOnWakeupNotify(ret);
		}
	}
	
	/**
	 * Holds the arguments of a share that had to wait for a new login, so that
	 * executeOnLoginNotify can replay it unchanged once the login succeeds.
	 */
	class ShareToTencentData
	{
		public String strTitle;
		public String strDesc;
		public String URL;
		public String strImgURL;
		public byte[] imageData;
		public int URLlength;
		public int shareType;
		public String platform;
	}
	
	protected static final int LOGIN_TYPE_QQ 	= 1001;
	protected static final int LOGIN_TYPE_WECHAT	= 1002;
	
	private static final int STATE_NONE 		= 0;
	private static final int STATE_LOGIN_QQ 		= 1;
	private static final int STATE_PAYMENT 		= 2;
	private static final int STATE_SHARE 		= 3;
	private static final int STATE_REFRESH_TOKEN 	= 4;
	private static final int STATE_LOGIN_WECHAT 	= 5;
	
	private static final String TAG 			= "TencentController";
	
	private static final String QQ_APP_ID 		= "YOUR_QQ_APP_ID";
	private static final String QQ_APP_KEY 		= "YOUR_QQ_APP_KEY";
	
	private static final String WX_APP_ID 		= "YOUR_WX_APP_ID";
	private static final String WX_APP_KEY 		= "YOUR_WX_APP_KEY";
	
	private static final String OFFER_ID 		= "YOUR_OFFER_ID";
	private static final String ZONE_ID 		= "1";
	
	public static final String QQ_PACKAGE_NAME 	= "com.tencent.mobileqq";
	public static final int QQ_SUPPORT_VERSION 	= 14;
	
	private LoginData loginData = null;
	
	public Hashtable<String, String[]> tempImageDict = new Hashtable<String, String[]>();
	public static final int GET_SHARE_IMAGE_DATA = 202;
	public static final int GET_SAVE_IMAGE_DATA = 203;
			
	/**
	 * Static, so it is shared by all instances, unlike mUnityState and shareData. It names the
	 * operation whose SDK notification is still pending; STATE_NONE means no login result should
	 * be routed to the game.
	 */
	private static int mCurrentState= STATE_NONE;
	private LoginData.LoginPlatform mPlatform;
	/**
	 * Opaque string from the game, handed back unchanged in the callback that ends the current
	 * operation.
	 */
	private String mUnityState = "";
	/**
	 * Counts consecutive login failures with flag -1 and limits automatic retries;
	 * executeOnLoginNotify resets it to 0.
	 */
	private int loginCounter = 0;
	private Activity _mainActivity;
	private ShareToTencentData shareData;
	
	public TencentController(Activity activity)
	{
		setActivity(activity);
	}
	
	public Activity getActivity()
	{
		return _mainActivity;
	}
	
	public void setActivity(Activity currentActivity)
	{
		_mainActivity = currentActivity;
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		MsdkBaseInfo msdkBaseInfo = new MsdkBaseInfo();
		msdkBaseInfo.qqAppId = QQ_APP_ID;
		msdkBaseInfo.qqAppKey = QQ_APP_KEY;
		msdkBaseInfo.wxAppId = WX_APP_ID;
		msdkBaseInfo.wxAppKey = WX_APP_KEY;
		msdkBaseInfo.offerId = OFFER_ID;

		// WGPlatform must be initialized before the observer is set and before the launch intent
		// is handled, so that notifications raised by handleCallback reach WGPlatformCallback.
		WGPlatform.Initialized(getActivity(), msdkBaseInfo);
		WGPlatform.WGSetPermisson(16777215);
		WGPlatform.WGSetObserver(new WGPlatformCallback());
		WGPlatform.handleCallback(getActivity().getIntent());		

		AndroidPay.Initialize(getActivity());
		APPayGameService.SetDelegate(this);
		APPayOpenService.SetDelegate(this);
		
		AndroidPay.setOfferId(OFFER_ID);
		// Passing false selects the "release" environment.
		SetPaymentEnvironment(false);
		AndroidPay.setLogEnable(true);
		
		TssSdkInitInfo tssinfo = new TssSdkInitInfo();
		tssinfo.game_id = 2501;
		TssSdk.init(tssinfo);
		// TssSdk hands outgoing data to this callback. Each byte becomes two uppercase hex digits,
		// e.g. {0x0A, 0xFF} gives "0AFF", and the string goes to GameActivity.tlogCallBack; the
		// callback always returns 1.
		TssSdk.setsenddatatosvrcb(new TssSdk.ISendDataToSvr() {

			@Override
			public int sendDataToSvr(byte[] data, int length) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < data.length; i++) {
					sb.append(String.format("%02X", data[i]));
				}
				GameActivity.tlogCallBack(sb.toString());
			
				return 1;
			}
		});

		
		// Restores a login kept by the SDK from an earlier run, so loginData is available without
		// a login prompt. assignLoginData still sets it to null if the stored token has expired.
		LoginRet lRet = new LoginRet();
		int platId = WGPlatform.WGGetLoginRecord(lRet);
		if (platId == WeGame.QQPLATID || platId == WeGame.WXPLATID)
		{
			assignLoginData(lRet);
		}
	}
	
	public void SetPaymentEnvironment(boolean isTesting)
	{
		if (isTesting)
		{
			AndroidPay.setEnv("test");
		}
		else
		{
			AndroidPay.setEnv("release");
		}
	}

	public LoginData getLoginData()
	{
		return loginData;
	}

	/**
	 * Reports a game status to TssSdk; onPause reports a different one.
	 */
	public void onResume()
	{
		WGPlatform.onResume();	
		TssSdkGameStatusInfo gameinfo = new TssSdkGameStatusInfo();
		gameinfo.game_status = 1;
		TssSdk.setgamestatus(gameinfo);
		// Coming back from the share app counts as success (flag 0). executeOnShareNotify acts
		// only while the state is still STATE_SHARE, and it clears that state. So whichever of
		// this and the SDK notification arrives first is the only one reported. While a share
		// waits for its re-login (shareData is kept), coming back is from the login app and
		// reports nothing.
		if (mCurrentState == STATE_SHARE && shareData == null)
		{
			ShareRet pRet = new ShareRet();
			pRet.flag	  = 0;
			executeOnShareNotify(pRet);
		}
	}
	
	public void onPause()
	{
		TssSdkGameStatusInfo gameinfo = new TssSdkGameStatusInfo();
		gameinfo.game_status = 2;
		TssSdk.setgamestatus(gameinfo);
	}

	public void onDestroy()
	{
		WGPlatform.onDestroy();
	}

	public void onNewIntent(Intent intent)
	{
		WGPlatform.handleCallback(intent);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		WGPlatform.onActivityResult(requestCode, resultCode, data);
	}
	
	public void executeOnLoginNotify(LoginRet ret)
	{	
		// State is copied and cleared before dispatching, because the retry and share-replay
		// branches call loginQQ, loginWeChat or shareToTencent, and these set a new state that
		// must not be wiped afterwards.
		int bufferCurrentState 	= mCurrentState;
		String bufferUnityState	= mUnityState;
		
		mCurrentState = STATE_NONE;
		mUnityState = "";
		
		Log.d(TAG, "bufferCurrentState: " + bufferCurrentState);
		Log.d(TAG, "bufferCurrentState == STATE_LOGIN_QQ? " + (bufferCurrentState == STATE_LOGIN_QQ));
		
		switch (ret.flag)
		{
		case 0:
			// On success the stored login is rebuilt first, so every callback below sees the new
			// tokens in loginData.
			loginCounter = 0;
			assignLoginData(ret);
			if (bufferCurrentState == STATE_LOGIN_QQ || bufferCurrentState == STATE_LOGIN_WECHAT)
			{
				GameActivity.getLoginDataCallback(String.valueOf(ret.flag), bufferUnityState);
			}
			else if (bufferCurrentState == STATE_PAYMENT)
			{
				// For a payment the game only learns that login succeeded; purchase is not
				// repeated here.
				GameActivity.purchaseLoginCallBack(String.valueOf(ret.flag), bufferUnityState);
			}
			else if (bufferCurrentState == STATE_SHARE)
			{
				// Replays the share saved before the re-login. The state was cleared above, so
				// shareToTencent sets STATE_SHARE and the same Unity state again.
				shareToTencent(shareData.strTitle, shareData.strDesc, shareData.URL, shareData.strImgURL, shareData.imageData, shareData.URLlength, shareData.shareType, shareData.platform, bufferUnityState);
			}
			else if (bufferCurrentState == STATE_REFRESH_TOKEN)
			{
				GameActivity.getLoginDataCallback(String.valueOf(ret.flag), bufferUnityState);
			}
			else
			{				
				Log.e(TAG, "Unknown state when called MSDK login?! Something wrong...");
			}
			break;
		case -1:
			Log.d(TAG, " CallbackError!!, loginCounter? " + loginCounter);
			// Try many times to login if error occurs
			if (loginCounter <= 1)
			{
				loginCounter++;
				Log.d(TAG, "Try auto login!");
				if (bufferCurrentState == STATE_LOGIN_QQ)
				{
					loginQQ(bufferUnityState);
				}
				else if (bufferCurrentState == STATE_LOGIN_WECHAT)
				{
					loginWeChat(bufferUnityState);
				}
			}
			else
			{
				Log.d(TAG, "Giveup auto login!");
				loginCounter = 0;
				loginData = null;
				if (bufferCurrentState == STATE_LOGIN_QQ || bufferCurrentState == STATE_LOGIN_WECHAT)
				{
					GameActivity.getLoginDataCallback(String.valueOf(ret.flag), bufferUnityState);
				}
			}
			break;
		// This flag is ignored: no callback, counter and loginData unchanged, though the state was
		// already cleared above.
		case 1008:
			break;
		default:
			// Any other flag is a final failure: the login is dropped and the pending operation
			// gets a failure callback, with resultCode -1 when it was a payment.
			loginCounter = 0;
			loginData = null;
			if (bufferCurrentState == STATE_LOGIN_QQ || bufferCurrentState == STATE_LOGIN_WECHAT)
			{
				GameActivity.getLoginDataCallback(String.valueOf(ret.flag), bufferUnityState);
			}
			else if (bufferCurrentState == STATE_PAYMENT)
			{
				APPayResponseInfo payResponseInfo = new APPayResponseInfo();
				payResponseInfo.resultCode = -1;
				GameActivity.purchaseResultCallBack(payResponseInfo, bufferUnityState);
			}
			else if (bufferCurrentState == STATE_SHARE)
			{
				GameActivity.shareToTencentCallBack(String.valueOf(ret.flag), bufferUnityState);
			}
			else if (bufferCurrentState == STATE_REFRESH_TOKEN)
			{
				GameActivity.getLoginDataCallback(String.valueOf(ret.flag), bufferUnityState);
			}
			break;
		}
		
	}

	public void executeOnShareNotify(ShareRet ret)
	{
		// Only a share that is still pending is reported, so of this notification and the one
		// built in onResume the first to arrive wins. Success and failure alike forward the flag
		// as a string.
		if (mCurrentState == STATE_SHARE)
		{
			String bufferState = mUnityState;
			mUnityState = "";
			mCurrentState = STATE_NONE;
			
			switch (ret.flag)
			{
			case 0:
				GameActivity.shareToTencentCallBack(String.valueOf(ret.flag), bufferState);
				break;
			default:
				GameActivity.shareToTencentCallBack(String.valueOf(ret.flag), bufferState);
				break;
			}
		}
	}

	private void executeOnWakeupNotify(WakeupRet ret)
	{
		// Wakeups are ignored when no one is logged in. A platform id other than QQ is treated as
		// WeChat. The same platform with a different open_id sends 1 for QQ or 2 for WeChat; a
		// different platform sends 3 when the current login is QQ, 4 when it is WeChat. The same
		// account sends nothing.
		if (loginData != null)
		{
			LoginPlatform newPlatform;
			if (ret.platform == WeGame.QQPLATID)
			{
				newPlatform = LoginPlatform.QQ;
			}
			else
			{
				newPlatform = LoginPlatform.WECHAT;
			}
			
			if (loginData.platform.equals(newPlatform))
			{
				if (!loginData.openId.equals(ret.open_id))
				{
					if (loginData.platform == LoginPlatform.QQ)
					{
						GameActivity.WakeUpNotifyCallBack(1);
					}
					else if (loginData.platform == LoginPlatform.WECHAT)
					{
						GameActivity.WakeUpNotifyCallBack(2);
					}
				}
			}
			else
			{
				if (loginData.platform.equals(LoginPlatform.QQ))
				{
					GameActivity.WakeUpNotifyCallBack(3);
				}
				else if(loginData.platform.equals(LoginPlatform.WECHAT))
				{
					GameActivity.WakeUpNotifyCallBack(4);
				}
			}
		}
	}

	/**
	 * Builds loginData from a login result, or sets it to null when the platform is unknown or the
	 * key token has expired. For WeChat the expiry check may also start an SDK token refresh.
	 */
	public void assignLoginData(LoginRet ret)
	{
		String openId = ret.open_id;
		String pf 		= ret.pf;
		String pfKey 	= ret.pf_key;
		String sessionType;
		String sessionId;
		if (ret.platform == WeGame.QQPLATID)
		{
			if (isQQTokenExpired(ret, 1))
			{
				loginData = null;
				return;
			}
			else
			{
				sessionType = "kp_actoken";
				sessionId     = "openid";
				String qqAccessToken = "";
				String qqPayToken 		= "";
				// Token type 1 fills the access token and type 2 the pay token; a missing type
				// leaves an empty string.
				for (TokenRet tr : ret.token)
				{
					switch (tr.type)
					{
					case 1:
						qqAccessToken = tr.value;
						break;
					case 2:
						qqPayToken = tr.value;
						break;
					}
				}

				loginData = new LoginData(LoginPlatform.QQ, openId, qqAccessToken, pf, pfKey, qqPayToken, sessionType, sessionId);
			}
		}
		else if (ret.platform == WeGame.WXPLATID)
		{
			if (isWechatRefreshTokenExpired(ret))
			{
				loginData = null;
				return;
			}
			else
			{
				sessionType = "wc_actoken";
				sessionId     = "hy_gameid";
				String wxAccessToken = "";
				for (TokenRet tr : ret.token)
				{
					switch (tr.type)
					{
					case 3:
						wxAccessToken = tr.value;
						break;
					}
				}

				// WeChat keeps its type 3 token as both the access token and the pay token.
				loginData = new LoginData(LoginPlatform.WECHAT, openId, wxAccessToken, pf, pfKey, wxAccessToken, sessionType, sessionId);
			}
		}
		else
		{
			loginData = null;
		}
	}

	/**
	 * loginData is cleared locally as well, so expiry checks report expired until a new login is
	 * assigned.
	 */
	public void logout()
	{
		WGPlatform.WGLogout();
		loginData = null;
	}

	
	/**
	 * The state must be set before WGLogin so the notification goes to the login callback. The
	 * retry counter is left as it is, so a retry made through this call still counts; the login
	 * notification resets it once the login succeeds, fails for good or gives up.
	 */
	public void loginQQ(String unityState)
	{
		mCurrentState = STATE_LOGIN_QQ;
		mPlatform = LoginPlatform.QQ;
		mUnityState = unityState;
		
		WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
	}
	
	/**
	 * Same as loginQQ but for WeChat; the new state sends a failure or success to
	 * getLoginDataCallback.
	 */
	public void loginWeChat(String unityState)
	{
		mCurrentState = STATE_LOGIN_WECHAT;
		mPlatform = LoginPlatform.WECHAT;
		mUnityState = unityState;
		
		WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
	}
	
	public void shareToTencent(String strTitle, String strDesc, String URL,
			String strImgURL, byte[] imageData, int URLlength, int shareType, String platform,
			String unityState) 
	{
		// shareData is reset first, so a leftover from an earlier deferred share cannot be
		// replayed or block onResume's report.
		mCurrentState = STATE_SHARE;
		mUnityState = unityState;
		shareData = null;
		
		if (loginData != null)
		{
			LoginRet ret = new LoginRet();
			WGPlatform.WGGetLoginRecord(ret);
			if (loginData.platform == LoginPlatform.QQ)
			{
				// A URL length of 0 means the length of the image URL is used, e.g. an image URL
				// of 24 characters gives 24.
				if (URLlength == 0) URLlength = strImgURL.length();
				
				// An expired token makes the share wait: the arguments are stored and a login is
				// started, and executeOnLoginNotify calls this method again on success. A non-null
				// shareData also keeps onResume from reporting success while the login app is in
				// front.
				if (isQQTokenExpired(ret, 1))
				{
					shareData = new ShareToTencentData();
					shareData.strTitle = strTitle;
					shareData.strDesc = strDesc;
					shareData.URL = URL;
					shareData.strImgURL = strImgURL;
					shareData.imageData = imageData;
					shareData.URLlength = URLlength;
					shareData.shareType = shareType;
					shareData.platform = platform;
					
					WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
				}
				else
				{
					if (shareType == 0)
					{
						// Link share to QQ with scene 2; a picture share in shareImageToQQ uses
						// scene 1.
						int scene = 2;
						WGPlatform.WGSendToQQ(scene, strTitle, strDesc, URL,
								strImgURL, URLlength);
					}
					else if (shareType == 1)
					{
						shareImageToQQ(strTitle, strDesc, imageData,
								imageData.length);
						shareData = null;
					}
					
					shareData = null;
				}
			} 
			else if (loginData.platform == LoginPlatform.WECHAT)
			{
				// For WeChat the check can start a token refresh and still count as not expired,
				// so the share continues at once.
				if (isWechatRefreshTokenExpired(ret))
				{
					shareData = new ShareToTencentData();
					shareData.strTitle = strTitle;
					shareData.strDesc = strDesc;
					shareData.URL = URL;
					shareData.strImgURL = strImgURL;
					shareData.imageData = imageData;
					shareData.URLlength = URLlength;
					shareData.shareType = shareType;
					shareData.platform = platform;
					
					WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
				}
				else
				{
					if (shareType == 0)
					{
						// download the image first, then share the link
						getImageDataFromUrl(strTitle, strDesc, URL, strImgURL, shareType);
					}
					else if (shareType == 1)
					{										
						shareImageToWX(strTitle, strDesc, imageData,
								imageData.length);
						shareData = null;
					}
				}
			}
			else
			{
				Log.e(TAG, "Unknown platform stored in loginData, current loginData.platform = " + loginData.platform);
			}
		}
	}
	
	public void shareImageToQQ(String strTitle, String strDesc,
			byte[] imgData, int imgLength) 
	{
		// The bytes are decoded and written as a PNG file because the QQ photo share takes a file
		// path. The file in the external storage root is overwritten on every share. For PNG the
		// quality value 90 is ignored.
		Bitmap bitmap = BitmapFactory.decodeByteArray(
				imgData, 0, imgLength);
		
		String path = Environment.getExternalStorageDirectory().toString();
		OutputStream fOut = null;
		File file = new File(path, "qqShare.png");
		try 
		{			
			fOut = new FileOutputStream(file);
			bitmap.compress(CompressFormat.PNG, 90, fOut);
			fOut.close();

			int scene = 1;
	        WGPlatform.WGSendToQQWithPhoto(scene, file.toString());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally
		{
			try { if (fOut != null) fOut.close(); } catch (IOException e) { }
		}
	}
	
	public void shareImageToWX(String strTitle, String strDesc,
			byte[] imgData, int imgLength)
	{
	    String mediaTag = "mediaTag";
	    // Sends the raw bytes as a photo with scene 1 and a fixed media tag; the title and
	    // description are not passed on.
	    WGPlatform.WGSendToWeixinWithPhoto(1, mediaTag, imgData, imgData.length);
	}
	
	public void shareToWX(String strTitle, String strDesc, String URL, byte[] imgData, int imgLength, int shareType)
	{
		String mediaTag = "mediaTag";
		// Link share with scene 0 and the downloaded image bytes as its picture.
		WGPlatform.WGSendToWeixin(0, strTitle, strDesc, URL, mediaTag, imgData, imgData.length);
	}
	
	public void getImageDataFromUrl(String strTitle, String strDesc, String URL, String imageURL, int shareType)
	{
		// Slots 0 to 3 hold title, description, link and share type as a string; onTaskComplete
		// reads them back by index, so the order must match.
		final String[] valueList = new String[4];
        valueList[0] = strTitle;
        valueList[1] = strDesc;
        valueList[2] = URL;
        valueList[3] = String.valueOf(shareType);
        tempImageDict.put(imageURL, valueList);
		
		// The download task is created and started on the UI thread of the current Unity activity.
		// The listener is the controller held by GameActivity, so results reach that instance's
		// tempImageDict.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
			public void run(){
            	ApiConnectTaskBitmap at = new ApiConnectTaskBitmap(GameActivity.getInstance().getTencentController(), GET_SHARE_IMAGE_DATA, imageURL, UnityPlayer.currentActivity, null, false);
                at.execute(imageURL);
            }});
	}
	
	public void downloadImage(String imageURL, String filename)
	{
		// Requests for the same URL add their file names to one list. Each request starts its own
		// download, but the first completion writes every listed file and removes the entry, so
		// later completions find no list and write nothing.
		if (tempImageDict.containsKey(imageURL))
		{
			String[] fileNameList = tempImageDict.get(imageURL);
			String[] newFileNameList = new String[fileNameList.length + 1];
			for (int i = 0; i < fileNameList.length; ++i)
			{
				newFileNameList[i] = fileNameList[i];
			}
			newFileNameList[newFileNameList.length - 1] = filename;
			tempImageDict.put(imageURL, newFileNameList);
		}
		else
		{
			String[] newFileNameList = new String[1];
			newFileNameList[0] = filename;
			tempImageDict.put(imageURL, newFileNameList);
		}
		
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
			public void run(){
            	ApiConnectTaskBitmap at = new ApiConnectTaskBitmap(GameActivity.getInstance().getTencentController(), GET_SAVE_IMAGE_DATA, imageURL, UnityPlayer.currentActivity, null, false);
                at.execute(imageURL);
            }});   
	}

	@Override
	public void onTaskComplete(int id, Bitmap result, String str) 
	{
		// The id tells the two download kinds apart; str is used as the key that was stored under
		// the image URL.
		if (id == GET_SHARE_IMAGE_DATA)
        {
			String[] value = tempImageDict.get(str);
			tempImageDict.remove(str);
			// A failed download drops the pending share without a callback to the game.
			if (result != null)
			{
	        	byte[] imageData = Util.bmpToByteArray(result, true);
	        	shareToWX(value[0], value[1], value[2], imageData, imageData.length, Integer.parseInt(value[3]));
			}
        }
		else if (id == GET_SAVE_IMAGE_DATA)
		{
			String[] fileNameList = tempImageDict.get(str);
			if (result != null)
			{
	        	byte[] imageData = Util.bmpToByteArray(result, true);

	        	// The first file name gets the decoded image; the others are copies of that file.
	        	// The game is told each file that was written, and a failed copy skips only that
	        	// file.
	        	if (fileNameList != null && saveImage(fileNameList[0], imageData))
	        	{
	        		GameActivity.batchDownloadImageCallBack(fileNameList[0]);
	        		
	        		File oriFile = new File(fileNameList[0]);
	        		for (int i = 1; i < fileNameList.length; ++i)
	        		{
	        			try 
	        			{
							FileCopy(oriFile, new File(fileNameList[i]));
	        				GameActivity.batchDownloadImageCallBack(fileNameList[i]);
						} 
	        			catch (IOException e) 
	        			{
							e.printStackTrace();
						}
	        		}
	        	}
			}
			// The entry is removed even when the download or save failed, so a later request for
			// the URL starts a new list.
			tempImageDict.remove(str);
		}
	}
	
	private static void FileCopy(File source, File dest) throws IOException 
	{
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;
	    try 
	    {
	        inChannel = new FileInputStream(source).getChannel();
	        outChannel = new FileOutputStream(dest).getChannel();
	        // Copies the whole source, from position 0 up to its current size; both channels are
	        // closed even if the transfer throws.
	        outChannel.transferFrom(inChannel, 0, inChannel.size());
	    } 
	    finally 
	    {
	    	if (inChannel != null) inChannel.close();
	    	if (outChannel != null) outChannel.close();
	    }
	}
	
	
	/**
	 * Re-encodes the bytes as PNG at the given path and creates missing parent folders. Returns
	 * true only when compressing and closing the file did not throw.
	 */
	public static boolean saveImage(String filename, byte[] imageData)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		
		File folder = new File(filename);
		if (!folder.getParentFile().exists()) 
		{
			folder.getParentFile().mkdirs();
        }
		
		boolean result = false;
		
		try
		{
			OutputStream fOut = new FileOutputStream(filename);
			bitmap.compress(CompressFormat.PNG, 90, fOut);
			fOut.close();
			result = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public String getChannelId()
	{
		return WGPlatform.WGGetChannelId();
	}
	
	/**
	 * Expects a current login; with no login the platform check cannot run. An unknown platform
	 * gives an empty string.
	 */
	public String getAppId()
	{
		LoginData loginData = getLoginData();
		String platformAppId = "";
		if (loginData.platform == LoginPlatform.QQ)
		{
			platformAppId = QQ_APP_ID;
		}
		else if (loginData.platform == LoginPlatform.WECHAT)
		{
			platformAppId = WX_APP_ID;
		}
		return platformAppId;
	}
	
	public String getAppKey()
	{
		LoginData loginData = getLoginData();
		String platformAppKey = "";
		if (loginData.platform == LoginPlatform.QQ)
		{
			platformAppKey = QQ_APP_KEY;
		}
		else if (loginData.platform == LoginPlatform.WECHAT)
		{
			platformAppKey = WX_APP_KEY;
		}
		return platformAppKey;
	}
	
	/**
	 * Appends game fields to the login pf. For pf "p", app id "A", open id "o", level 5 and
	 * channel "c" it returns "p-A*1*o*5*c*1*0". It needs a current login.
	 */
	public String getPf(int userLevel)
	{
		LoginData loginData = getLoginData();
		String zoneId 		= ZONE_ID;
		String customString = getAppId() + "*";
		customString += (zoneId   + "*");
		customString += (loginData.openId  + "*");
		customString += (userLevel + "*");
		customString += (getChannelId() + "*");
		customString += ("1*0");
		
		return loginData.pf + "-" + customString;
	}
	
	/**
	 * Returns true when nobody is logged in. QQ checks the type 1 token, while WeChat uses the
	 * refresh-aware check, which may start a refresh and return false.
	 */
	public boolean isAccessTokenExpired()
	{
		boolean isExpired = true;
		if (loginData != null)
		{
			LoginRet ret = new LoginRet();
			WGPlatform.WGGetLoginRecord(ret);
			
			if (loginData.platform == LoginPlatform.QQ)
			{
				isExpired = isQQTokenExpired(ret, 1);
			}
			else if (loginData.platform == LoginPlatform.WECHAT)
			{
				isExpired = isWechatRefreshTokenExpired(ret);
			}
		}
		return isExpired;
	}
	
	/**
	 * Same as isAccessTokenExpired, but QQ checks the type 2 token.
	 */
	public boolean isPayTokenExpired()
	{
		boolean isExpired = true;
		if (loginData != null)
		{
			LoginRet ret = new LoginRet();
			WGPlatform.WGGetLoginRecord(ret);
			
			if (loginData.platform == LoginPlatform.QQ)
			{
				isExpired = isQQTokenExpired(ret, 2);
			}
			else if (loginData.platform == LoginPlatform.WECHAT)
			{
				isExpired = isWechatRefreshTokenExpired(ret);
			}
		}
		return isExpired;
	}
	
	private boolean isQQTokenExpired(LoginRet ret, int tokenType)
	{
		long qqTokenExpiration 		= 0;
		// Expirations are in seconds and become milliseconds, e.g. 1700000000 becomes
		// 1700000000000. A missing token keeps 0, which counts as expired.
		for (TokenRet tr : ret.token)
		{
			if (tr.type == tokenType)
			{
				qqTokenExpiration 	= tr.expiration * 1000L;
				break;
			}
		}
		
		Calendar cal = Calendar.getInstance();
		long currentTime = cal.getTimeInMillis();
		
		return currentTime >= qqTokenExpiration;
	}

	private boolean isWechatRefreshTokenExpired(LoginRet ret)
	{
		long wxAccessTokenExpiration = 0;
		long wxRefreshTokenExpiration = 0;
		for (TokenRet tr : ret.token)
		{
			if (tr.type == 3)
			{
				wxAccessTokenExpiration = tr.expiration * 1000L;
			}
			else if (tr.type == 5)
			{
				wxRefreshTokenExpiration = tr.expiration * 1000L;
			}
		}
		
		boolean isExpired = false;
		Calendar cal	       = Calendar.getInstance();
		long currentTime  = cal.getTimeInMillis();
		
		// Example: access expiry at 1000 s and refresh expiry at 5000 s. At 3000 s a WeChat
		// refresh is started and false is returned; after 5000 s, or exactly at 1000 s, it is
		// true. Before 1000 s it is false.
		if (currentTime >= wxAccessTokenExpiration)
		{
			if (currentTime > wxAccessTokenExpiration && currentTime < wxRefreshTokenExpiration)
			{
				// use refresh
				WGPlatform.WGRefreshWXToken();
			}
			else
			{
				isExpired = true;
			}
		}
		
		return isExpired;
	}
	
	/**
	 * The state is set before relogin so that the login result goes to getLoginDataCallback with
	 * this Unity state.
	 */
	public void refreshToken(String platform, String unityState)
	{
		mCurrentState = STATE_REFRESH_TOKEN;
		mUnityState = unityState;
		
		relogin(platform);
	}
	
	/**
	 * Logs out first so that WGLogin asks for a fresh login. A platform that maps to neither QQ
	 * nor WeChat starts no login. mCurrentState is not changed here, so each caller sets it
	 * beforehand.
	 */
	private void relogin(String platform)
	{
		WGPlatform.WGLogout();		
		mPlatform = LoginData.getPlatform(platform);

		if (mPlatform.equals(LoginData.LoginPlatform.QQ))
		{
			WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
		}
		else if (mPlatform.equals(LoginData.LoginPlatform.WECHAT))
		{
			WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
		}
	}
	
	public void purchase(int amount, int userLevel, String platform, String unityState)
	{
		mCurrentState = STATE_PAYMENT;
		mUnityState = unityState;
		
		// With an expired token the purchase is not started: a fresh login follows, and success
		// reaches purchaseLoginCallBack so the game can ask again.
		if (isAccessTokenExpired())
		{
			relogin(platform);
		}
		else
		{
			Context context = getActivity().getApplicationContext();
			// Looks up the drawable for the recharge view by name; Android returns 0 if no such
			// drawable exists.
			int resId = context.getResources().getIdentifier("msdk_diamond", "drawable", context.getPackageName());

			String userId 			= loginData.openId;
			String userKey 			= loginData.payToken;
			String zoneId 			= ZONE_ID;
			String pf 				= getPf(userLevel);
			String accountType		= "common";
			// A positive amount is fixed in the recharge view; 0 or less opens it with "0" and
			// lets the player choose.
			if (amount > 0)
			{
				// fixed amount, not changeable by the user
				boolean isCanChange = false;
				APPayGameService.LaunchSaveCurrencyView(
						userId, userKey, loginData.sessionId, loginData.sessionType, zoneId, pf, loginData.pfKey,
						accountType, String.valueOf(amount), isCanChange, resId);
			}
			else
			{
				boolean isCanChange = true;
				APPayGameService.LaunchSaveCurrencyView(
						userId, userKey, loginData.sessionId, loginData.sessionType, zoneId, pf, loginData.pfKey,
						accountType, "0", isCanChange, resId);
			}
		}
	}
	
	@Override
	public void PayGameNeedLogin()
	{
		Log.e(TAG, "PayGameNeedLogin called!!");
		
		// Maps the current platform back to the string that relogin expects. mCurrentState is left
		// as it is, so the login result is routed by the operation that set it last.
		LoginPlatform loginPlatform = loginData.platform;
		String platform = "";
		if (loginPlatform.equals(LoginPlatform.QQ))
		{
			platform = "qq";
		}
		else if (loginPlatform.equals(LoginPlatform.WECHAT))
		{
			platform = "wechat";
		}
		
		relogin(platform);
	}

	@Override
	public void PayGameServiceCallBack(APPayResponseInfo payResponseInfo)
	{
		// mUnityState is not cleared here, so it still holds the state given to purchase.
		GameActivity.purchaseResultCallBack(payResponseInfo, mUnityState);
	}
	
	@Override
	public void PayOpenServiceCallBack(APPayResponseInfo payResponseInfo)
	{
		Log.e(TAG, "PayOpenServiceCallBack called!!");
	}

	@Override
	public void PayOpenServiceNeedLogin()
	{
		Log.e(TAG, "PayOpenServiceNeedLogin called!!");
	}
	
	public void terSafeSetUserData(LoginPlatform loginPlatform) 
	{
		// Fills the TssSdk user record for QQ or WeChat with the current open id; any other
		// platform sends the record with no fields set. Each branch needs loginData to be
		// non-null.
		TssSdkUserInfo userinfo = new TssSdkUserInfo();
		if (loginPlatform == LoginData.LoginPlatform.QQ)
		{
			userinfo.entry_id = 1;
			userinfo.uin_type = 2;
			userinfo.uin_str = loginData.openId;
			userinfo.app_id_type = 1;
			userinfo.app_id_int = 100729013;
		} 
		else if (loginPlatform == LoginData.LoginPlatform.WECHAT)
		{
			userinfo.entry_id = 2;
			userinfo.uin_type = 2;
			userinfo.uin_str = loginData.openId;
			userinfo.app_id_type = 2;
			userinfo.app_id_str = WX_APP_ID;		
		}
		TssSdk.setuserinfo(userinfo);
	}
	
	/**
	 * 检测微信是否已安装
	 * 
	 * @return true 已安装
	 */
	public static boolean isWXInstalled()	
	{
		return WGPlatform
				.WGIsPlatformInstalled(EPlatform.ePlatform_Weixin);
	}

	/**
	 * 检测微信版本是否支持 微信是否支持微信分享功能
	 * 
	 * @return true 支持
	 */
	public static boolean isWXAPISupport() 
	{
		return WGPlatform
				.WGIsPlatformSupportApi(EPlatform.ePlatform_Weixin);
	}
	
	/**
	 * 检测QQ是否已安装
	 */
	public static boolean isQQInstalled(Context context)
	{
		boolean isInstalled = false;
		try 
		{
			// A missing package throws NameNotFoundException, which leaves the result false.
			PackageInfo pi = context.getPackageManager().getPackageInfo(QQ_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			isInstalled = (pi != null);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}

		return isInstalled;
	}
	
	/**
	 * 检测QQ API分享功能是否支持 
	 * @return true 支持
	 */
    public static boolean isQQAPISupport(Context context)
    {
    	boolean support = false;
    	try 
    	{
			PackageInfo pi = context.getPackageManager().getPackageInfo(QQ_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			
			// Support means QQ is installed with a version code of at least QQ_SUPPORT_VERSION; if
			// it is not installed, the result is false.
			if (pi.versionCode >= QQ_SUPPORT_VERSION)
			{
				support = true;
			}
			else
			{
				support = false;
			}
		} 
    	catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
    	return support;
    }
}
