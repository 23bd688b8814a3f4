/*
 * Immutable holder for one login session's platform and token fields, with a helper that maps a
 * channel name to the platform enum.
 */
package com.tencent.tmgp.lanveno.tos;

public class LoginData {

	enum LoginPlatform{
		NONE, 
		QQ, 
		WECHAT
	}
	
	public final LoginPlatform platform;
	public final String openId;
	public final String openKey;
	public final String pf;
	public final String pfKey;
	public final String payToken;
	public final String sessionType;
	public final String sessionId;

	public LoginData(LoginPlatform platform, String openId, String openKey, String pf, String pfKey,
			String payToken, String sessionType, String sessionId) {
		this.platform = platform;
		this.openId = openId;
		this.openKey = openKey;
		this.pf = pf;
		this.pfKey = pfKey;
		this.payToken = payToken;
		this.sessionType = sessionType;
		this.sessionId = sessionId;
	}

	/**
	 * The comparison ignores case, so "QQ" and "WeChat" both match, and any other string gives
	 * NONE. A null argument throws on toLowerCase.
	 */
	public static LoginPlatform getPlatform(String platform) {
		if (platform.toLowerCase().equals("qq")) {
			return LoginPlatform.QQ;
		} else if (platform.toLowerCase().equals("wechat")) {
			return LoginPlatform.WECHAT;
		} else {
			return LoginPlatform.NONE;
		}
	}
	
}
