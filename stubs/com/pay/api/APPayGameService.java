// Stand-in for Midas payment's store view, a billing service that can't be had here: it logs the
// request and always answers that the user left without paying.
package com.pay.api;

import android.util.Log;

public class APPayGameService {
    private static final String TAG = "APPayGameService";
    private static IAPPayGameServiceCallBack delegate;

    public static void SetDelegate(IAPPayGameServiceCallBack callBack) {
        delegate = callBack;
    }

    public static void LaunchSaveCurrencyView(String userId, String userKey, String sessionId, String sessionType,
                                              String zoneId, String pf, String pfKey, String acctType,
                                              String saveValue, boolean isCanChange, int resId) {
        Log.i(TAG, "LaunchSaveCurrencyView user " + userId + ", zone " + zoneId + ", pf " + pf
                + ", amount " + saveValue + ", changeable " + isCanChange);
        APPayResponseInfo info = new APPayResponseInfo();
        info.resultCode = 2;
        info.payState = 2;
        info.resultMsg = "cancelled";
        // The answer comes at once, before the method returns; Midas answers only once its payment
        // screen closes.
        delegate.PayGameServiceCallBack(info);
    }
}
