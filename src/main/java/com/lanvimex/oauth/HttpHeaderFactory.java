/*
 * Abstract source of the Authorization header; Utility.openUrl asks the installed factory for it
 * on every request sent with a token, passing null for the consumer key and secret.
 */
package com.lanvimex.oauth;

/**
 * 生成请求的 Authorization 头，由 Utility.setAuthorization 安装
 */
public abstract class HttpHeaderFactory {

	public abstract String getWeiboAuthHeader(String method, String url,
			OAuthParameters postParams, String consumer_key,
			String consumer_secret, Token token) throws OAuthException;

	public abstract void addAdditionalParams(OAuthParameters bundle0,
			OAuthParameters bundle1);
}
