/*
 * A form that creates a booklist, or edits one when launched with a positive booklist_id. On
 * publish it checks the title and the login and shows a progress dialog. It then calls
 * updateBooklist or pubBooklist on a worker thread. The main-thread handler dismisses the dialog
 * and shows the server message. On success it returns RESULT_OK with that message to the caller
 * and closes.
 */
package com.lanvimex.app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.bean.MyResult;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;

public class BooklistPub extends BaseActivity{

	private ImageView mBack;
	private EditText mTitle;
	private EditText mContent;
	private Button mPublish;
	
	private ProgressDialog mProgress;
	/**
	 * 0 when the extra is missing. A value above 0 means edit mode: the title is prefilled and
	 * updateBooklist is used instead of pubBooklist.
	 */
	private int cur_booklist_id;

	private InputMethodManager imm;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booklist_pub);		
		initView();
	}
    
    private void initView() {
    	cur_booklist_id = getIntent().getIntExtra("booklist_id", 0);		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		mBack = (ImageView)findViewById(R.id.booklist_pub_back);
		mPublish = (Button)findViewById(R.id.booklist_pub_publish);
		mTitle = (EditText)findViewById(R.id.booklist_pub_title);
		mContent = (EditText)findViewById(R.id.booklist_pub_content);	

		mBack.setOnClickListener(UIHelper.finish(this));
		mPublish.setOnClickListener(publishClickListener);
		
	    if(cur_booklist_id > 0) {
	    	// Only the title is prefilled, so the description field starts empty in edit mode too.
	    	mTitle.setText(getIntent().getStringExtra("booklist_title"));
	    }
	}	
    
	
	
	/**
	 * 发布按钮
	 */
	private View.OnClickListener publishClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// The keyboard is hidden before validation, so it closes on every tap, including taps
			// that stop at a validation toast.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制关闭虚拟键盘			
			final String title = mTitle.getText().toString();
			// An empty title stops here with a toast, and no request is sent.
			if(StringUtils.isEmpty(title)) {
				UIHelper.ToastMessage(v.getContext(), "请输入书单名称");
				return;
			}
			
			final String content = mContent.getText().toString();
			// An empty description is accepted; this branch does nothing.
			if(StringUtils.isEmpty(content)) {
				// 书单说明允许为空
			}
			
			final AppContext ac = (AppContext)getApplication();
			// When not logged in, a login dialog opens and no progress dialog or request is
			// started.
			if(!ac.isLogin()) {
				UIHelper.showLoginDialog(BooklistPub.this);
				return;
			}
			
			// The dialog appears only after all checks pass. It is cancelable, and the handler
			// dismisses it when the result arrives.
			mProgress = ProgressDialog.show(v.getContext(), null, "发布中···", true, true);
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if(mProgress!=null)
						mProgress.dismiss();
					
					if(msg.what == 1){
						MyResult res = (MyResult)msg.obj;
						UIHelper.ToastMessage(BooklistPub.this, res.getErrorMessage());
						// The server message is shown for every answered request. Only an OK
						// result sets the activity result and closes the form.
						if(res.OK()) {
							Intent intent = new Intent();
							// The caller receives the server message under the "message" key.
							intent.putExtra("message", res.getErrorMessage());
			        		setResult(RESULT_OK, intent);
							finish();
						}
						
					}else{						
						((AppException)msg.obj).makeToast(BooklistPub.this);						
					}
				}
			};
			
			new Thread(){
				public void run() {
					Message msg = new Message();
					try {
						MyResult res;
						// The same id rule as in initView picks update or create. The login uid is
						// read on the worker thread at send time.
						if (cur_booklist_id>0){
							res = ac.updateBooklist(ac.getLoginUid(), cur_booklist_id, title, content);
						}else{
							res = ac.pubBooklist(ac.getLoginUid(), title, content);
						}
						msg.what = 1;
						msg.obj = res;
						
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
