/*
 * Holds an access token, a refresh token and an absolute expiry time; setExpiresIn turns a
 * lifetime in seconds from the server into a time in milliseconds.
 */
package com.lanvimex.oauth;

/**
 * 访问令牌：令牌、刷新令牌与过期时间（绝对时间，毫秒；0 表示不过期）
 */
public class Token {

	private String mToken = "";
	private String mRefreshToken = "";
	private long mExpiresIn = 0;

	public Token() {
	}

	/**
	 * OAuth 2.0 的令牌不带密钥，secret 不保存
	 */
	public Token(String token, String secret) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public void setRefreshToken(String refreshToken) {
		mRefreshToken = refreshToken;
	}

	public long getExpiresIn() {
		return mExpiresIn;
	}

	/**
	 * 服务端给出的有效秒数换算为绝对过期时间，如 "3600" 为一小时后；为空或 "0" 时不过期
	 */
	public void setExpiresIn(String expiresIn) {
		if (expiresIn != null && !expiresIn.equals("0") && !expiresIn.isEmpty()) {
			// Example: "3600" received at time T gives T + 3,600,000; a non-numeric value makes
			// Long.parseLong throw NumberFormatException out of this method.
			mExpiresIn = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} else {
			mExpiresIn = 0;
		}
	}
}
