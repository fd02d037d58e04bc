/*
 * Process-wide singleton client for an OAuth 2.0 authorization-code flow. authorize installs
 * OAuth2AccessTokenHeader as the Utility authorization. Because startSingleSignOn returns false,
 * it then always opens the DoubanDialog that dialog() builds. That dialog's listener copies the
 * access token, expiry and refresh token into mAccessToken and reports success only if
 * isSessionValid passes. The app key and secret are static, so setupConsumerConfig must run before
 * authorize or getOauth2AccessToken for the requests to carry them.
 */
package com.lanvimex.oauth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

public class Douban {
	// AccessToken常量
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String EXPIRES_IN = "expires_in";
	public static  final String ACCESS_TOKEN = "access_token";
	public static  final String DEFAULT_REDIRECT_URI = "wbconnect://success";
	public static  final String DEFAULT_CANCEL_URI = "wbconnect://cancel";
	/**
	 * The value is non-negative, so authorize tries the single sign-on step first.
	 */
	private static final int DEFAULT_AUTH_ACTIVITY_CODE = 32973;// 随便指定的一个值
	public  static  String SERVER= "https://www.douban.com/service/auth2/";
	/**
	 * These URLs are built from SERVER once, when the class is initialised, so a later setSERVER
	 * call does not change them.
	 */
	public static String URL_OAUTH2_ACCESS_AUTHORIZE =SERVER+ "auth";
	public static String URL_OAUTH2_ACCESS_TOKEN =  SERVER+"token";
	/**
	 * Static fields, so the values stored by the instance method setupConsumerConfig are the ones
	 * the static getters return.
	 */
	private static String APP_KEY = "";
	private static String APP_SECRET ="";

	private static Douban mDoubanInstance = null;
	private OAuthDialogListener mAuthDialogListener;
	private String mRedirectUrl;
	private Token mAccessToken = null;

	/**
	 * The constructor is private, so instances come only from getInstance, and the gzip
	 * Accept-Encoding header is set only when the singleton is first created.
	 */
	private Douban() {
		Utility.setRequestHeader("Accept-Encoding", "gzip");
		mRedirectUrl = DEFAULT_REDIRECT_URI;
	}

	/**
	 * synchronized ensures that concurrent first calls still create only one instance.
	 */
	public synchronized static Douban getInstance() {
		if (mDoubanInstance == null) {
			mDoubanInstance = new Douban();
		}
		return mDoubanInstance;
	}

	// 应用调用OAuth 2.0 授权体系得到的access token
	public void setAccessToken(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public Token getAccessToken() {
		return mAccessToken;
	}


	public void setupConsumerConfig(String consumer_key,
			String consumer_secret) {
		APP_KEY = consumer_key;
		APP_SECRET = consumer_secret;
	}
	public static String getAppKey() {
		return APP_KEY;
	}
	public static String getAppSecret() {
		return APP_SECRET;
	}
	public static String getSERVER() {
		return SERVER;
	}
	public static void setSERVER(String sERVER) {
		SERVER = sERVER;
	}

	public String getRedirectUrl() {
		return mRedirectUrl;
	}
	public void setRedirectUrl(String url)
	{
		mRedirectUrl = url;
	}
	/**
	 * Exchanges an authorization code for a token by POSTing the client credentials, redirect URI
	 * and code, and returns what Utility.openUrl returns. redirect_uri comes from mRedirectUrl,
	 * the same field dialog() sends, as the OAuth 2.0 exchange requires.
	 */
	public String getOauth2AccessToken(Context context, String auth_code)
			throws OAuthException {
		Utility.setAuthorization(new OAuth2AccessTokenHeader());
		OAuthParameters bundle = new OAuthParameters();
		bundle.add("client_id", APP_KEY);
		bundle.add("client_secret", APP_SECRET);
		bundle.add( "redirect_uri", mRedirectUrl);
		bundle.add( "grant_type", "authorization_code");
		bundle.add( "code", auth_code);

		return Utility.openUrl(context, URL_OAUTH2_ACCESS_TOKEN,
				"POST", bundle, null);
	}
	/**
	 * High level authorize method.
	 * 
	 * @param context
	 *            Android current context
	 * @param oAuthDialogListener
	 *            the OAuthDialogListener, will invoked when authorize complete
	 */
	public void authorize(Activity context,
			OAuthDialogListener oAuthDialogListener) {
		// The empty permissions array means startDialogAuth adds no scope of its own.
		authorize(context, new String[0], DEFAULT_AUTH_ACTIVITY_CODE,
				oAuthDialogListener);
	}

	/**
	 * High level authorize method.
	 * 
	 * @param context
	 *            Android current context
	 * @param permissions
	 *            privileges wish to get
	 * @param oAuthDialogListener
	 *            the OAuthDialogListener, will invoked when authorize complete
	 */
	private void authorize(Activity context, String[] permissions,
			OAuthDialogListener oAuthDialogListener) {
		authorize(context, permissions, DEFAULT_AUTH_ACTIVITY_CODE,
				oAuthDialogListener);
	}

	private void authorize(Activity context, String[] permissions,
			int activityCode, OAuthDialogListener oAuthDialogListener) {
		Utility.setAuthorization(new OAuth2AccessTokenHeader());
		boolean singleSignOnStarted = false;
		// The listener is kept in a field because the anonymous listener in startDialogAuth
		// forwards to it later; each authorize call replaces the previous one.
		mAuthDialogListener = oAuthDialogListener;

		// Prefer single sign-on, where available.
		if (activityCode >= 0) {
			singleSignOnStarted = startSingleSignOn(context, APP_KEY,
					permissions, activityCode);
		}

		// Otherwise fall back to traditional dialog.
		if (!singleSignOnStarted) {
			startDialogAuth(context, permissions);
		}
	}

	/**
	 * Returns false unconditionally, so authorize always falls through to startDialogAuth.
	 */
	private boolean startSingleSignOn(Activity activity, String applicationId,
			String[] permissions, int activityCode) {
		return false;
	}

	private void startDialogAuth(Activity activity, String[] permissions) {

		OAuthParameters params = new OAuthParameters();
		if (permissions.length > 0) {
			// Permissions are joined with commas, so {"a", "b"} gives "a,b".
			params.add("scope", TextUtils.join(",", permissions));
		}
		// CookieSyncManager must be created here, because onComplete later calls
		// getInstance().sync().
		CookieSyncManager.createInstance(activity);
		dialog(activity, params, new OAuthDialogListener() {

			public void onComplete(Bundle values) {

				CookieSyncManager.getInstance().sync();
				// An existing token object is reused and its fields are overwritten.
				if (mAccessToken == null) {
					mAccessToken = new Token();
				}
				mAccessToken.setToken(values.getString(ACCESS_TOKEN));
				mAccessToken.setExpiresIn(values.getString(EXPIRES_IN));
				mAccessToken.setRefreshToken(values.getString(REFRESH_TOKEN));
				// Success is judged by isSessionValid, so an empty token or an expiry already past
				// turns the completion into onAuthException.
				if (isSessionValid()) {
					Log.d("Weibo-authorize", "Login Success! expires="
							+ mAccessToken.getExpiresIn());
					mAuthDialogListener.onComplete(values);
				} else {
					Log.d("Weibo-authorize", "Failed to receive access token");
					mAuthDialogListener
							.onAuthException(new OAuthException("Failed to receive access token."));
				}

			}

			public void onError(OAuthDialogError error) {
				Log.d("Weibo-authorize", "Login failed: " + error);
				mAuthDialogListener.onError(error);
			}

			public void onAuthException(OAuthException error) {
				Log.d("Weibo-authorize", "Login failed: " + error);
				mAuthDialogListener.onAuthException(error);
			}

			public void onCancel() {
				Log.d("Weibo-authorize", "Login canceled");
				mAuthDialogListener.onCancel();
			}
		});
	}

	private void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Adds client_id, redirect_uri, response_type=code, a fixed scope and display=mobile to the
	 * given parameters. It also adds the current token when the session is valid. The dialog opens
	 * only if INTERNET permission is granted; otherwise an alert is shown and the listener is
	 * never called.
	 */
	public void dialog(Context context, OAuthParameters parameters,
			final OAuthDialogListener listener) {
		parameters.add("client_id", APP_KEY);
		parameters.add("redirect_uri", mRedirectUrl);
		parameters.add("response_type", "code");
		parameters.add("scope", "douban_basic_common");
		parameters.add("display", "mobile");
		if (isSessionValid()) {
			parameters.add(ACCESS_TOKEN, mAccessToken.getToken());
		}
		String url = URL_OAUTH2_ACCESS_AUTHORIZE + "?"
				+ Utility.encodeUrl(parameters);
	
		if (context
				.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			Utility.showAlert(context, "Error",
					"Application requires permission to access the Internet");
		} else {
			new DoubanDialog(this, context, url, listener).show();
		}
	}

	/**
	 * A session is valid when the token is non-empty and the expiry is either 0 (taken as no
	 * expiry) or later than the current time in milliseconds. For example, an expiry of 1000 with
	 * the time at 2000 is invalid. Every call prints the expiry to standard output.
	 */
	public boolean isSessionValid() {

		boolean isValid = (mAccessToken != null);
		if (isValid) {
			System.out.println("ExpiresIn is " + mAccessToken.getExpiresIn());
			isValid = (!TextUtils.isEmpty(mAccessToken.getToken()))
					&& (mAccessToken.getExpiresIn() == 0 || (System
							.currentTimeMillis() < mAccessToken.getExpiresIn()));
		}
		return isValid;
	}


}
