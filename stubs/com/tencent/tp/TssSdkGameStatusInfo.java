// Stand-in for the TSS anti-cheat SDK.
package com.tencent.tp;

public class TssSdkGameStatusInfo {
    public int game_status;
}
