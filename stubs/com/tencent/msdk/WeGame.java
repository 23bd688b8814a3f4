// Stand-in for Tencent MSDK: the platform ids of a login record.
package com.tencent.msdk;

public class WeGame {
    public static final int QQPLATID = 1;
    public static final int WXPLATID = 2;
}
