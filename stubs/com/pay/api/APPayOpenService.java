// Stand-in for Midas payment's open service: it keeps its delegate and is never opened.
package com.pay.api;

public class APPayOpenService {
    private static IAPPayOpenServiceCallBack delegate;

    public static void SetDelegate(IAPPayOpenServiceCallBack callBack) {
        delegate = callBack;
    }
}
