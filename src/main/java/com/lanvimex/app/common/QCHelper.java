/*
 * Wraps the shared QQ client for two flows: login, which feeds tokens into UIHelper's common
 * server login, and sharing, which posts text or an image from a worker thread. share initialises
 * the client on demand and, without a valid session, authorizes first and shares from the
 * authorization callback. shareThread reports the outcome to the calling thread through a Handler
 * as a toast.
 */
package com.lanvimex.app.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanvimex.app.R;
import com.lanvimex.oauth.AccessToken;
import com.lanvimex.oauth.OAuthDialogError;
import com.lanvimex.oauth.OAuthDialogListener;
import com.lanvimex.oauth.OAuthException;
import com.lanvimex.oauth.QC;

/**
 * QQ 登录与分享
 */
public class QCHelper {

	private final static String CONSUMER_KEY = "booklist_android";
	private final static String CONSUMER_SECRET = "booklist_android_secret";

	private static QC qc;

	public static boolean isQCNull() {
		return qc == null;
	}

	public static void initQC() {
		qc = QC.getInstance();
		qc.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
	}

	/**
	 * 用已有的 QQ 令牌登录服务端；令牌也留给分享使用
	 */
	public static void login(Activity activity, String accessToken, String loginType) {
		// Storing the token on the client makes it available to shareThread, which reads the token
		// from qc rather than from its caller.
		qc.setAccessToken(new AccessToken(accessToken, null));
		UIHelper.loginAuth(activity, accessToken, loginType);
	}

	/**
	 * 打开 QQ 授权对话框；授权成功后保存令牌并登录
	 */
	public static void authorize(Activity activity, String title) {
		qc.authorize(activity, UIHelper.authListener(activity, "qq"));
	}

	/**
	 * 分享到 QQ：有图片路径时带图发表，没有令牌时先授权
	 */
	public static void share(final Activity activity, final String content, final String imagePath) {
		// Unlike login and authorize, share does not need initQC to have run beforehand.
		if (isQCNull())
			initQC();
		if (qc.isSessionValid()) {
			shareThread(activity, content, imagePath);
			return;
		}
		// A successful authorization goes straight to sharing; unlike UIHelper.authListener this
		// listener neither saves the token nor logs in to the server. Cancelling does nothing, so
		// the user sees no message.
		qc.authorize(activity, new OAuthDialogListener() {
			public void onComplete(Bundle values) {
				shareThread(activity, content, imagePath);
			}

			public void onError(OAuthDialogError e) {
				UIHelper.ToastMessage(activity, R.string.Weibo_Share_Error);
			}

			public void onCancel() {
			}

			public void onAuthException(OAuthException e) {
				UIHelper.ToastMessage(activity, R.string.Weibo_Share_Error);
			}
		});
	}

	private static void shareThread(final Activity activity, final String content, final String imagePath) {
		// Created on the calling thread, which therefore needs a Looper; what 1 means success and
		// anything else failure.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				UIHelper.ToastMessage(activity, msg.what == 1 ? R.string.Weibo_Share_Success : R.string.Weibo_Share_Error);
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				String token = qc.getAccessToken().getToken();
				try {
					// With an image path the content is posted together with the file through
					// shareToweiboWithFile; otherwise only text goes through shareToQZone.
					if (imagePath != null)
						qc.shareToweiboWithFile(activity, token, null, content, imagePath);
					else
						qc.shareToQZone(activity, token, null, content);
					msg.what = 1;
				} catch (OAuthException e) {
					e.printStackTrace();
					msg.what = -1;
				}
				// Sent in both outcomes, so exactly one toast is shown per share.
				handler.sendMessage(msg);
			}
		}.start();
	}
}
