// Stand-in for Tencent MSDK: a share result.
package com.tencent.msdk.api;

public class ShareRet {
    public int flag;
}
