/*
 * Process-wide singleton client for a second OAuth 2.0 authorization-code flow, plus two posting
 * helpers. authorize installs OAuth2AccessTokenHeader and, because startSingleSignOn returns
 * false, always opens the QCDialog built by dialog(). That dialog's listener copies the access
 * token and expiry into mAccessToken and reports success only if isSessionValid passes.
 * getOauth2AccessToken exchanges the returned code, and request sends calls through
 * Utility.openUrl with the stored token. The key and secret are static and must be set through
 * setupConsumerConfig before any of these calls.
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

public class QC {
	public static final String ACCESS_TOKEN = "access_token";
	public static final String EXPIRES_IN = "expires_in";

	/**
	 * The value is non-negative, so authorize attempts single sign-on before falling back to the
	 * dialog.
	 */
	private static final int DEFAULT_AUTH_ACTIVITY_CODE = 32973;// 随便指定的一个值

	public static final String DEFAULT_REDIRECT_URI = "wbconnect://success";
	public static final String DEFAULT_CANCEL_URI = "wbconnect://cancel";
	public  static  String SERVER= "https://graph.qq.com/oauth2.0/";
	/**
	 * Built from SERVER once, at class initialisation, so calling setSERVER later does not change
	 * these two URLs.
	 */
	public static String URL_OAUTH2_ACCESS_TOKEN =SERVER+ "token";
	public static String URL_OAUTH2_ACCESS_AUTHORIZE = SERVER+"authorize";

	private static String APP_KEY = "";
	private static String APP_SECRET ="";

	private static QC mQCInstance = null;
	private OAuthDialogListener mAuthDialogListener;
	private String mRedirectUrl;
	private Token mAccessToken = null;

	/**
	 * The private constructor means instances come only from getInstance, so the gzip header is
	 * set once, when the singleton is first created.
	 */
	private QC() {
		Utility.setRequestHeader("Accept-Encoding", "gzip");
		mRedirectUrl = DEFAULT_REDIRECT_URI; 
	}

	/**
	 * synchronized ensures that concurrent first calls share a single instance.
	 */
	public synchronized static QC getInstance() {
		if (mQCInstance == null) {
			mQCInstance = new QC();
		}
		return mQCInstance;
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
	 * Passes mAccessToken to Utility.openUrl rather than the token parameter, so the stored token
	 * is what reaches it, and that may be null if nothing has set it yet.
	 */
	public String request(Context context,String url,OAuthParameters params,
			String method,Token token) throws OAuthException
	{
		return Utility.openUrl(context, url,method, params,
				mAccessToken );
	}

	/**
	 * POSTs the client credentials, the code, the redirect URI and a fixed state value, and
	 * returns what Utility.openUrl returns; redirect_uri is read from mRedirectUrl, just as in
	 * dialog().
	 */
	public String getOauth2AccessToken(Context context, String auth_code)
			throws OAuthException {
		Utility.setAuthorization(new OAuth2AccessTokenHeader());
		OAuthParameters bundle = new OAuthParameters();
		bundle.add("client_id", APP_KEY);
		bundle.add("client_secret", APP_SECRET);
		bundle.add( "grant_type", "authorization_code");
		bundle.add( "code", auth_code);
		bundle.add( "redirect_uri", mRedirectUrl);
		bundle.add( "state", "12341234123");

		return Utility.openUrl(context, URL_OAUTH2_ACCESS_TOKEN,
				"POST", bundle, null);
	}


	/**
	 * Returns false unconditionally, so authorize always goes on to startDialogAuth.
	 */
	private boolean startSingleSignOn(Activity activity, String applicationId,
			String[] permissions, int activityCode) {
		return false;
	}

	private void startDialogAuth(Activity activity, String[] permissions) {

		OAuthParameters params = new OAuthParameters();
		if (permissions.length > 0) {
			// Permissions are joined with commas, so {"a", "b"} becomes "a,b".
			params.add("scope", TextUtils.join(",", permissions));
		}
		// The manager must exist before onComplete calls CookieSyncManager.getInstance().sync().
		CookieSyncManager.createInstance(activity);
		dialog(activity, params, new OAuthDialogListener() {

			public void onComplete(Bundle values) {

				CookieSyncManager.getInstance().sync();
				// An existing token object is reused, and only its token and expiry fields are
				// overwritten.
				if (mAccessToken == null) {
					mAccessToken = new Token();
				}
				mAccessToken.setToken(values.getString(ACCESS_TOKEN));
				mAccessToken.setExpiresIn(values.getString(EXPIRES_IN));
				// An empty token or an expiry already past makes this completion report
				// onAuthException instead of success.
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

	public void authorize(Activity context,
			OAuthDialogListener oAuthDialogListener) {
		// Passing an empty permissions array means no scope is added in startDialogAuth.
		authorize(context, new String[0], DEFAULT_AUTH_ACTIVITY_CODE,
				oAuthDialogListener);
	}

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
		// forwards every outcome to it; each authorize call replaces it.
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

	private void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Adds client_id, response_type=code, redirect_uri, a fixed scope list and display=mobile,
	 * plus the current token when the session is valid. The dialog opens only with INTERNET
	 * permission; otherwise an alert is shown and the listener is never called.
	 */
	public void dialog(Context context, OAuthParameters parameters,
			final OAuthDialogListener listener) {
		parameters.add("client_id", APP_KEY);
		parameters.add("response_type", "code");
		parameters.add("redirect_uri", mRedirectUrl);
		parameters.add("scope",        "get_user_info,add_share,list_album,add_album,upload_pic,add_topic,add_one_blog,add_weibo"); //授权范围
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
			new QCDialog(this, context, url, listener).show();
		}
	}

	/**
	 * Valid means a non-empty token with an expiry of 0 (treated as no expiry) or an expiry later
	 * than now in milliseconds; for example, an expiry of 5000 with the time at 4000 is valid.
	 * Each call prints both the expiry and the current time.
	 */
	public boolean isSessionValid() {

		boolean isValid = (mAccessToken != null);
		if (isValid) {
			System.out.println("ExpiresIn is " + mAccessToken.getExpiresIn());
			System.out.println("currentTime is " + System.currentTimeMillis());

			isValid = (!TextUtils.isEmpty(mAccessToken.getToken()))
					&& (mAccessToken.getExpiresIn() == 0 || (System
							.currentTimeMillis() < mAccessToken.getExpiresIn()));
		}
		return isValid;
	}

	/**
	 * Posts content as "status", with the app key as "source". A token is built from the passed
	 * strings only when none is stored yet, so after a login accessToken and tokenSecret are not
	 * used. The method returns true whenever request returns, failures arrive as OAuthException,
	 * and the response body is discarded.
	 */
	public boolean shareToQZone(Activity activity,
			String accessToken, String tokenSecret, String content)
					throws OAuthException {

		Utility.setAuthorization(new OAuth2AccessTokenHeader());
		OAuthParameters bundle = new OAuthParameters();
		bundle.add("source", APP_KEY);
		bundle.add("status", content);

		String url = SERVER + "statuses/update.json";
		if (mAccessToken == null) {
			mAccessToken = new AccessToken(accessToken, tokenSecret);
		}

		request(activity, url, bundle, "POST", mAccessToken);
		return true;
	}
	
	public boolean shareToweiboWithFile(Activity context,
			String accessToken, String tokenSecret, String content,String fileUrl)
					throws OAuthException {

		Utility.setAuthorization(new OAuth2AccessTokenHeader());
		OAuthParameters bundle = new OAuthParameters();
		bundle.add("source", APP_KEY);
		bundle.add("status", content);
		// "pic" is sent only for a non-null fileUrl; otherwise the request carries just "source"
		// and "status".
		if (fileUrl != null) {
			bundle.add("pic", fileUrl);
		}
		String url = SERVER + "statuses/upload.json";
		// As in shareToQZone, the passed credentials become the stored token only if mAccessToken
		// is still null, and they then stay stored for later request calls.
		if (mAccessToken == null) {
			mAccessToken = new AccessToken(accessToken, tokenSecret);
		}

		request(context, url, bundle, "POST", mAccessToken);
		return true;
	}

}
