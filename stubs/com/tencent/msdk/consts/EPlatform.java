// Stand-in for Tencent MSDK: the platforms to log in with.
package com.tencent.msdk.consts;

public enum EPlatform {
    ePlatform_QQ,
    ePlatform_Weixin
}
