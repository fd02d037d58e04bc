/*
 * Stand-in for the Sina Weibo Android SDK (no registry serves it): only what SinaWeiboHelper calls.
 * authorize() runs the OAuth 2.0 code flow against the sign-in server without a login page: it asks
 * the authorize URL for a code (the redirect's "code" parameter), trades the code at the token URL,
 * and reports the token to the listener on the main thread.
 */
package com.weibo.sdk.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Weibo {

	public static final String URL_OAUTH2_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
	public static final String URL_OAUTH2_ACCESS_TOKEN = "https://api.weibo.com/oauth2/access_token";

	private final String appKey;
	private final String redirectUrl;

	private Weibo(String appKey, String redirectUrl) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		// A new Weibo is built on every call, while the SDK's getInstance keeps one shared
		// instance and sets the key and redirect URL on it.
		return new Weibo(appKey, redirectUrl);
	}

	/**
	 * The context is not used here; the SDK uses it to show the dialog in which the user signs in.
	 */
	public void authorize(Context context, final WeiboAuthListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				try {
					final Bundle values = requestToken();
					handler.post(new Runnable() {
						public void run() {
							listener.onComplete(values);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							listener.onError(String.valueOf(e.getMessage()));
						}
					});
				}
			}
		}.start();
	}

	private Bundle requestToken() throws Exception {
		String query = "client_id=" + enc(appKey) + "&redirect_uri=" + enc(redirectUrl) + "&response_type=code";
		HttpURLConnection conn = (HttpURLConnection) new URL(URL_OAUTH2_AUTHORIZE + "?" + query).openConnection();
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		String code = location == null ? null : Uri.parse(location).getQueryParameter("code");
		if (code == null)
			throw new Exception("authorize refused: " + conn.getResponseCode());

		conn = (HttpURLConnection) new URL(URL_OAUTH2_ACCESS_TOKEN).openConnection();
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(("client_id=" + enc(appKey) + "&grant_type=authorization_code&code=" + enc(code)
					+ "&redirect_uri=" + enc(redirectUrl)).getBytes("UTF-8"));
		}
		if (conn.getResponseCode() != 200)
			throw new Exception("token refused: " + conn.getResponseCode());
		JSONObject json;
		try (InputStream is = conn.getInputStream()) {
			json = new JSONObject(new String(is.readAllBytes(), "UTF-8"));
		}
		Bundle values = new Bundle();
		values.putString("access_token", json.getString("access_token"));
		values.putString("expires_in", json.optString("expires_in"));
		values.putString("uid", json.optString("uid"));
		return values;
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
