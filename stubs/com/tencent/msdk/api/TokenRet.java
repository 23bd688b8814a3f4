// Stand-in for Tencent MSDK: one token of a login; expiration in seconds since 1970.
package com.tencent.msdk.api;

public class TokenRet {
    public int type;
    public String value;
    public long expiration;
}
