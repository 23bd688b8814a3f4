// Stand-in for Midas payment: what the game's payment delegate is told.
package com.pay.api;

public interface IAPPayGameServiceCallBack {
    void PayGameServiceCallBack(APPayResponseInfo info);

    void PayGameNeedLogin();
}
