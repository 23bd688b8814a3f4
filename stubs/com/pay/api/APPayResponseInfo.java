// Stand-in for Midas payment: the result of a payment view.
package com.pay.api;

public class APPayResponseInfo {
    public int resultCode;
    public int realSaveNum;
    public int payChannel;
    public int payState;
    public int provideState;
    public String resultMsg = "";
    public String extendInfo = "";
    public String payReserve1 = "";
    public String payReserve2 = "";
    public String payReserve3 = "";
}
