// Stand-in for the TSS anti-cheat SDK.
package com.tencent.tp;

public class TssSdkUserInfo {
    public int entry_id;
    public int uin_type;
    public String uin_str;
    public int app_id_type;
    public int app_id_int;
    public String app_id_str;
}
