/*
 * Plain holder filled by AppConfig.getAccessInfo from three stored properties. expiresIn is 0 when
 * no expiry was stored, and fields keep whatever the setters were given.
 */
package com.lanvimex.app.bean;

import java.io.Serializable;

/**
 * 第三方登录授权信息：令牌、过期时间与登录类型（douban、qq、weibo）
 */
public class AccessInfo implements Serializable {

	private String accessToken;
	private long expiresIn;
	private String loginType;

	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public long getExpiresIn() {
		return expiresIn;
	}
	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}
	public String getLoginType() {
		return loginType;
	}
	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}
}
