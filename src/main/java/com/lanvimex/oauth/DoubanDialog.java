/*
 * Runs an OAuth 2 code login in a dialog WebView. The page at mUrl is loaded, and when navigation
 * reaches a URL starting with the redirect address, the dialog reads code or error from its query
 * instead of loading it. A code is exchanged on a new thread through getOauth2AccessToken, which
 * subclasses override, and the result comes back through a Handler. Every outcome dismisses the
 * dialog first and then makes exactly one listener call.
 */
package com.lanvimex.oauth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 豆瓣授权对话框：WebView 打开授权页；跳转到回调地址时取出 code，在工作线程换取令牌，再把令牌交给监听器
 */
public class DoubanDialog extends Dialog {

	/**
	 * Null when the dialog is built through the protected constructor; such subclasses override
	 * getOauth2AccessToken instead.
	 */
	private Douban mDouban;
	private String mUrl;
	private String mRedirectUrl;
	private OAuthDialogListener mListener;
	private WebView mWebView;

	public DoubanDialog(Douban douban, Context context, String url, OAuthDialogListener listener) {
		// The delegated constructor runs first, so mDouban is set only after the other fields.
		this(context, url, douban.getRedirectUrl(), listener);
		mDouban = douban;
	}

	protected DoubanDialog(Context context, String url, String redirectUrl, OAuthDialogListener listener) {
		super(context);
		mUrl = url;
		mRedirectUrl = redirectUrl;
		mListener = listener;
	}

	/**
	 * 用授权码换取令牌，返回服务端的原始响应
	 */
	protected String getOauth2AccessToken(String code) throws OAuthException {
		return mDouban.getOauth2AccessToken(getContext(), code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mWebView = new WebView(getContext());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new OAuthWebViewClient());
		setContentView(mWebView);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mListener.onCancel();
			}
		});
		mWebView.loadUrl(mUrl);
	}

	private class OAuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the redirect address itself.
			if (url.startsWith(mRedirectUrl)) {
				handleRedirectUrl(url);
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismiss();
			// Any page load error ends the flow, with the error's description as the message.
			mListener.onError(new OAuthDialogError(description));
		}
	}

	private void handleRedirectUrl(String url) {
		Uri uri = Uri.parse(url);
		final String code = uri.getQueryParameter("code");
		String error = uri.getQueryParameter("error");
		// An error parameter takes precedence over a code, and a redirect that has neither is
		// reported as "no code".
		if (error != null || code == null) {
			dismiss();
			mListener.onError(new OAuthDialogError(error == null ? "no code" : error));
			return;
		}
		// The Handler is created here, on the thread that handles WebView callbacks, so
		// handleMessage runs there and can dismiss the dialog and call the listener.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				dismiss();
				if (msg.what == 1)
					mListener.onComplete((Bundle) msg.obj);
				else
					mListener.onAuthException((OAuthException) msg.obj);
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					JSONObject json = new JSONObject(getOauth2AccessToken(code));
					Bundle values = new Bundle();
					// Only keys present in the JSON are copied, and they are copied as strings, so
					// a reply without an access token still counts as success with a smaller
					// Bundle.
					for (String key : new String[] { Douban.ACCESS_TOKEN, Douban.EXPIRES_IN, Douban.REFRESH_TOKEN }) {
						if (json.has(key))
							values.putString(key, json.getString(key));
					}
					// A what of 1 carries the Bundle; -1 carries an OAuthException, and JSON parse
					// failures are wrapped in one.
					msg.what = 1;
					msg.obj = values;
				} catch (OAuthException e) {
					msg.what = -1;
					msg.obj = e;
				} catch (JSONException e) {
					msg.what = -1;
					msg.obj = new OAuthException(e);
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
