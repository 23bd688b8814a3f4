// Stand-in for Tencent MSDK: the platform and account that woke the game.
package com.tencent.msdk.api;

public class WakeupRet {
    public int platform;
    public String open_id;
}
