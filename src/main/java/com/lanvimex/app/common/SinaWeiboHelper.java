/*
 * Holds the shared Sina Weibo SDK client and adapts its callbacks to UIHelper's common login flow.
 * initWeibo must run before authorize, and login sends an existing token straight to the server
 * login.
 */
package com.lanvimex.app.common;

import android.app.Activity;
import android.os.Bundle;

import com.lanvimex.oauth.OAuthDialogListener;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

/**
 * 新浪微博登录：通过微博 SDK 授权得到令牌后登录服务端
 */
public class SinaWeiboHelper {

	private final static String CONSUMER_KEY = "booklist_android";
	private final static String REDIRECT_URL = "http://www.booklist-app.example/weibo/callback";

	private static Weibo weibo;

	public static boolean isWeiboNull() {
		return weibo == null;
	}

	public static void initWeibo() {
		weibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
	}

	/**
	 * 用已有的微博令牌登录服务端
	 */
	public static void login(Activity activity, String accessToken, String loginType) {
		UIHelper.loginAuth(activity, accessToken, loginType);
	}

	/**
	 * 微博授权；授权成功后保存令牌并登录
	 */
	public static void authorize(final Activity activity, String title) {
		final OAuthDialogListener listener = UIHelper.authListener(activity, "weibo");
		// The SDK listener is bridged to the shared OAuthDialogListener, so a successful
		// authorization saves the token under login type "weibo" exactly as the other providers
		// do.
		weibo.authorize(activity, new WeiboAuthListener() {
			public void onComplete(Bundle values) {
				listener.onComplete(values);
			}

			// SDK errors arrive as a message string and go directly to loginFailed, which toasts
			// it and restores the login button.
			public void onError(String message) {
				UIHelper.loginFailed(activity, message);
			}
		});
	}
}
