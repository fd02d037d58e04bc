/*
 * Email and password login dialog tied to an owning activity. The login button validates both
 * fields, flips the switcher to its progress view and calls AppContext.loginVerify on a worker
 * thread, with the result coming back through a Handler created on the UI thread. Success closes
 * the dialog and, only when the owner is AppStart, opens the home screen and finishes that
 * activity; failure flips the switcher back so the form can be retried.
 */
package com.lanvimex.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.AppStart;
import com.lanvimex.app.R;
import com.lanvimex.app.bean.MyResult;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;

/**
 * 邮箱登录对话框。从启动页打开时登录成功进入首页，其他界面打开时登录后回到该界面
 */
public class LoginDialog extends Dialog {

	/**
	 * The owning activity supplies the context for toasts, the Application for the login call and
	 * the AppStart check.
	 */
	private Activity mActivity;
	private ViewSwitcher mViewSwitcher;
	private EditText mAccount;
	private EditText mPwd;

	public LoginDialog(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_dialog);
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.logindialog_view_switcher);
		mAccount = (EditText) findViewById(R.id.login_account);
		mPwd = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		((Button) findViewById(R.id.login_btn_login)).setOnClickListener(loginClickListener);
	}

	/**
	 * Field initialisers run during construction, so the listener exists before onCreate attaches
	 * it.
	 */
	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final String account = mAccount.getText().toString();
			final String pwd = mPwd.getText().toString();
			// Blank means null, empty or only spaces, tabs and line breaks, as StringUtils.isEmpty
			// defines it; the account is checked first, so at most one toast is shown.
			if (StringUtils.isEmpty(account)) {
				UIHelper.ToastMessage(mActivity, R.string.msg_login_email_null);
				return;
			}
			if (StringUtils.isEmpty(pwd)) {
				UIHelper.ToastMessage(mActivity, R.string.msg_login_pwd_null);
				return;
			}
			// Shown before the thread starts; every failure path below calls showPrevious to bring
			// the form back.
			mViewSwitcher.showNext();
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 1 && ((MyResult) msg.obj).OK()) {
						UIHelper.ToastMessage(mActivity, R.string.msg_login_success);
						dismiss();
						// Other owners stay open, so the user returns to the screen that asked for
						// login.
						if (mActivity instanceof AppStart) {
							UIHelper.showHome(mActivity);
							mActivity.finish();
						}
						return;
					}
					mViewSwitcher.showPrevious();
					// what 1 here means the server answered but did not accept the credentials; -1
					// carries the AppException, which shows its own message.
					if (msg.what == 1)
						UIHelper.ToastMessage(mActivity, R.string.msg_login_fail);
					else
						((AppException) msg.obj).makeToast(mActivity);
				}
			};
			new Thread() {
				public void run() {
					Message msg = new Message();
					try {
						// Account and password were captured as final locals, so edits made while
						// the request runs do not change what is sent.
						msg.obj = ((AppContext) mActivity.getApplication()).loginVerify(account, pwd);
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
	};
}
