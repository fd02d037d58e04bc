/*
 * Holds the shared Douban OAuth client and routes its results into UIHelper's common login flow.
 * initDouban must run before authorize, which dereferences the static client, while login skips
 * authorization and sends an existing token straight to the server login.
 */
package com.lanvimex.app.common;

import android.app.Activity;

import com.lanvimex.oauth.Douban;

/**
 * 豆瓣登录：授权得到令牌后登录服务端
 */
public class DoubanHelper {

	private final static String CONSUMER_KEY = "booklist_android";
	private final static String CONSUMER_SECRET = "booklist_android_secret";

	/**
	 * Null until initDouban runs; isDoubanNull lets callers decide whether to initialise.
	 */
	private static Douban douban;

	public static boolean isDoubanNull() {
		return douban == null;
	}

	public static void initDouban() {
		douban = Douban.getInstance();
		douban.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
	}

	/**
	 * 用已有的豆瓣令牌登录服务端
	 */
	public static void login(Activity activity, String accessToken, String loginType) {
		UIHelper.loginAuth(activity, accessToken, loginType);
	}

	/**
	 * 打开豆瓣授权对话框；授权成功后保存令牌并登录
	 */
	public static void authorize(Activity activity, String title) {
		// The listener saves the token under login type "douban" and then calls
		// UIHelper.loginAuth.
		douban.authorize(activity, UIHelper.authListener(activity, "douban"));
	}
}
