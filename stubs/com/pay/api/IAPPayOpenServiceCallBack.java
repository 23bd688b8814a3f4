// Stand-in for Midas payment: what the open-service delegate is told.
package com.pay.api;

public interface IAPPayOpenServiceCallBack {
    void PayOpenServiceCallBack(APPayResponseInfo info);

    void PayOpenServiceNeedLogin();
}
