/*
 * Static helpers for the app's screens: toasts, activity launches with their intent extras, the
 * share dialog, and the third-party login pipeline used by the Douban, QQ and Weibo helpers. That
 * pipeline runs authListener, which saves the token to AppConfig, then loginAuth, which calls
 * AppContext.loginAuth on a worker thread and handles the result on the thread that created its
 * Handler. Every failure path ends in loginFailed. Extra keys put here must match the keys the
 * target activities read.
 */
package com.lanvimex.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lanvimex.app.AppConfig;
import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.bean.MyResult;
import com.lanvimex.app.bean.Notice;
import com.lanvimex.app.ui.AddBookResult;
import com.lanvimex.app.ui.BookCommentDetail;
import com.lanvimex.app.ui.BookDetail;
import com.lanvimex.app.ui.BooklistDetail;
import com.lanvimex.app.ui.BooklistPub;
import com.lanvimex.app.ui.ImageDialog;
import com.lanvimex.app.ui.LoginDialog;
import com.lanvimex.app.ui.Main;
import com.lanvimex.app.ui.NewBook;
import com.lanvimex.app.ui.UserBooklist;
import com.lanvimex.app.ui.UserCenter;
import com.lanvimex.app.ui.UserFriend;

import com.lanvimex.oauth.Douban;
import com.lanvimex.oauth.OAuthDialogError;
import com.lanvimex.oauth.OAuthDialogListener;
import com.lanvimex.oauth.OAuthException;
import com.lanvimex.oauth.Token;

import java.io.File;

/**
 * 应用程序 UI 工具包：打开各界面、提示信息
 */
public class UIHelper {

	/**
	 * Action of the notice broadcast; receivers read the four counts that sendBroadCast attaches.
	 */
	public final static String ACTION_NOTICE = "com.lanvimex.app.action.APP_NOTICE";

	/**
	 * 书单页打开推书、编辑等界面时用的请求码；返回 RESULT_OK 时书单页重新加载
	 */
	public final static int REQUEST_CODE_BOOKLIST = 1;

	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * This overload takes a string resource id instead of text.
	 */
	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 关闭界面的点击事件
	 */
	public static View.OnClickListener finish(final Activity activity) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		};
	}

	/**
	 * 广播通知的数量
	 */
	public static void sendBroadCast(Context context, Notice notice) {
		Intent intent = new Intent(ACTION_NOTICE);
		intent.putExtra("atmeCount", notice.getAtmeCount());
		intent.putExtra("msgCount", notice.getMsgCount());
		intent.putExtra("reviewCount", notice.getReviewCount());
		intent.putExtra("newFansCount", notice.getNewFansCount());
		context.sendBroadcast(intent);
	}

	/**
	 * 显示网络图片（头像、封面），图片保存到应用文件目录
	 */
	public static void showUserFace(ImageView imgFace, String faceURL) {
		// A null default keeps whatever the view already shows during the download; the new
		// manager still shares BitmapManager's static view-to-URL map, so recycled rows stay
		// correct.
		new BitmapManager(null).loadBitmap(faceURL, imgFace);
	}

	public static void showHome(Activity activity) {
		activity.startActivity(new Intent(activity, Main.class));
	}

	public static void showLoginDialog(Activity activity) {
		new LoginDialog(activity).show();
	}

	public static void showUserCenter(Context context, int hisuid, String hisname) {
		Intent intent = new Intent(context, UserCenter.class);
		intent.putExtra("his_id", hisuid);
		intent.putExtra("his_name", hisname);
		context.startActivity(intent);
	}

	/**
	 * 好友列表：type 为 FriendList.TYPE_FOLLOWER 或 TYPE_FANS，fans 为关注数、followers 为粉丝数
	 */
	public static void showUserFriend(Context context, int uid, int type, int fans, int followers, String title) {
		Intent intent = new Intent(context, UserFriend.class);
		intent.putExtra("uid", uid);
		intent.putExtra("type", type);
		intent.putExtra("fans", fans);
		intent.putExtra("followers", followers);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}

	public static void showUserBooklist(Context context, int uid, int catalog, String title) {
		Intent intent = new Intent(context, UserBooklist.class);
		intent.putExtra("uid", uid);
		intent.putExtra("catalog", catalog);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}

	public static void showBooklistDetail(Context context, int booklist_id) {
		Intent intent = new Intent(context, BooklistDetail.class);
		intent.putExtra("booklist_id", booklist_id);
		context.startActivity(intent);
	}

	public static void showBookDetail(Context context, int book_id) {
		Intent intent = new Intent(context, BookDetail.class);
		intent.putExtra("book_id", book_id);
		context.startActivity(intent);
	}

	public static void showDoubanCommentDetail(Context context, String comment_title, String comment_uri) {
		Intent intent = new Intent(context, BookCommentDetail.class);
		intent.putExtra("comment_title", comment_title);
		intent.putExtra("comment_uri", comment_uri);
		context.startActivity(intent);
	}

	public static void showBooklistPub(Context context) {
		context.startActivity(new Intent(context, BooklistPub.class));
	}

	public static void showBooklistEdit(Activity context, int booklist_id, String booklist_title) {
		Intent intent = new Intent(context, BooklistPub.class);
		intent.putExtra("booklist_id", booklist_id);
		intent.putExtra("booklist_title", booklist_title);
		// Started for a result, so the calling activity's onActivityResult receives
		// REQUEST_CODE_BOOKLIST.
		context.startActivityForResult(intent, REQUEST_CODE_BOOKLIST);
	}

	public static void showNewBook(Context context) {
		context.startActivity(new Intent(context, NewBook.class));
	}

	/**
	 * 把豆瓣图书推荐进书单
	 */
	public static void showAddBookResult(Activity context, String subject_id, int booklist_id) {
		Intent intent = new Intent(context, AddBookResult.class);
		intent.putExtra("subject_id", subject_id);
		intent.putExtra("booklist_id", booklist_id);
		// Uses the same request code as editing, so one onActivityResult branch covers both.
		context.startActivityForResult(intent, REQUEST_CODE_BOOKLIST);
	}

	/**
	 * 修改自己在书单中的推荐语
	 */
	public static void showEditBookResult(Activity context, int uid, int booklist_id, int book_id,
			String recomment, String subject_id) {
		Intent intent = new Intent(context, AddBookResult.class);
		intent.putExtra("subject_id", subject_id);
		intent.putExtra("booklist_id", booklist_id);
		intent.putExtra("book_id", book_id);
		intent.putExtra("recomment", recomment);
		context.startActivityForResult(intent, REQUEST_CODE_BOOKLIST);
	}

	public static void showImageDialog(Context context, String imgUrl) {
		Intent intent = new Intent(context, ImageDialog.class);
		intent.putExtra("img_url", imgUrl);
		context.startActivity(intent);
	}

	/**
	 * 分享：分享到 QQ（有本地图片时带图），或交给系统的分享
	 */
	public static void showShareDialog(final Activity context, final String title, final String url,
			final String imagePath) {
		// Item order in R.array.app_share_items must match the index check below: position 0
		// shares to QQ and every other position opens the system chooser.
		new AlertDialog.Builder(context).setTitle(R.string.share)
				.setItems(R.array.app_share_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// QQ receives the title and URL joined by a space, plus the image
							// path, which may be null for a text-only post.
							QCHelper.share(context, title + " " + url, imagePath);
							return;
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType(imagePath == null ? "text/plain" : "image/*");
						intent.putExtra(Intent.EXTRA_SUBJECT, title);
						intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
						if (imagePath != null)
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
						// createChooser asks the user to pick the receiving app each time, under
						// the share title.
						context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
					}
				}).create().show();
	}

	/**
	 * 用第三方令牌登录服务端：成功后进入首页并关闭启动页，失败时提示并恢复启动页的登录按钮
	 */
	static void loginAuth(final Activity activity, final String accessToken, final String loginType) {
		// Created on the calling thread, so loginAuth must be called from a thread with a Looper.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// what 1 carries the server's MyResult; only an OK result opens the home screen
				// and closes the current activity.
				if (msg.what == 1 && ((MyResult) msg.obj).OK()) {
					showHome(activity);
					activity.finish();
				} else if (msg.what == 1) {
					// A refused login shows the server's error message and restores the login
					// button.
					loginFailed(activity, ((MyResult) msg.obj).getErrorMessage());
				} else {
					((AppException) msg.obj).makeToast(activity);
					// The AppException above already showed its own toast, so null restores the
					// button without a second message.
					loginFailed(activity, null);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// The server login runs here, off the handler's thread; an AppException is
					// handed over as the message object instead of escaping the thread.
					msg.obj = ((AppContext) activity.getApplication()).loginAuth(loginType, accessToken);
					msg.what = 1;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 第三方授权的监听：授权成功后保存令牌、过期时间与登录类型，再登录服务端；取消或出错时恢复登录按钮
	 */
	static OAuthDialogListener authListener(final Activity activity, final String loginType) {
		return new OAuthDialogListener() {
			public void onComplete(Bundle values) {
				// Keys come from Douban's constants, yet the same listener serves QQ and Weibo, so
				// their bundles must use the same keys.
				String accessToken = values.getString(Douban.ACCESS_TOKEN);
				Token token = new Token(accessToken, null);
				// Token parses the expiry string so that its converted value is what AppConfig
				// stores.
				token.setExpiresIn(values.getString(Douban.EXPIRES_IN));
				// Saved before the server login, so the token, expiry and login type stay stored
				// even if that login then fails.
				AppConfig.getAppConfig(activity).setAccessInfo(accessToken, token.getExpiresIn(), loginType);
				loginAuth(activity, accessToken, loginType);
			}

			public void onError(OAuthDialogError e) {
				loginFailed(activity, e.getMessage());
			}

			// Cancelling passes null, so only the login button is restored, with no toast.
			public void onCancel() {
				loginFailed(activity, null);
			}

			public void onAuthException(OAuthException e) {
				loginFailed(activity, e.getMessage());
			}
		};
	}

	/**
	 * 登录失败：有信息时提示，启动页的登录按钮重新显示
	 */
	static void loginFailed(Activity activity, String message) {
		// Null means the user was already informed or needs no message; only non-null messages are
		// toasted.
		if (message != null)
			ToastMessage(activity, message);
		// On activities without this view findViewById returns null and only the toast is shown.
		ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.start_view_switcher);
		if (switcher != null)
			switcher.setDisplayedChild(0);
	}
}
