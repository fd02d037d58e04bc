/*
 * Shows the full text of one book comment. The title and URI come from the launching intent.
 * loadDoubanBookComment switches the header to its loading state and fetches the comment on a
 * worker thread through AppContext. It then posts a Message: what 1 with a MyResult, or what -1
 * with an AppException. mBookCommentHandler runs on the main thread, restores the header and
 * either fills the views or shows the exception's toast. The refresh button repeats the same load
 * with the same URI.
 */
package com.lanvimex.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.bean.MyResult;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.widget.LinkView;

public class BookCommentDetail extends BaseActivity {
	/**
	 * Action codes for headButtonSwitch. Loading hides the refresh button and shows the progress
	 * bar, and complete does the reverse.
	 */
	private final static int DATA_LOAD_ING = 1;
	private final static int DATA_LOAD_COMPLETE = 2;	

	private ImageView mBack;
	private ProgressBar mProgressbar;
	private ImageView mRefresh;
	private LinkView comment_body;
	private TextView  comment_title;
	private String cur_comment_title;
	private String cur_comment_uri;

    private LinearLayout mLinearlayout;
	private Handler mBookCommentHandler;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_douban_comment_detail);
		
        // Both extras are read once here. If the intent lacks them they stay null, and the URI is
        // passed to every later load as it is.
        cur_comment_title = getIntent().getStringExtra("comment_title");
        cur_comment_uri = getIntent().getStringExtra("comment_uri");
        
        mBack = (ImageView) findViewById(R.id.book_doubancomment_back);
		mProgressbar = (ProgressBar) findViewById(R.id.book_doubancomment_head_progress);
		mRefresh = (ImageView) findViewById(R.id.book_doubancomment_refresh);
	    mLinearlayout = (LinearLayout)findViewById(R.id.book_doubancomment_linearlayout);
		
		// 返回按钮
		mBack.setOnClickListener(UIHelper.finish(this));
		
		// 刷新按钮
		mRefresh.setOnClickListener(refreshClickListener);

		comment_title = (TextView)findViewById(R.id.douban_comment_detail_title);
		comment_body  = (LinkView) findViewById(R.id.douban_comment_detail_body);	
		
        // The Handler is created on the main thread with no Looper argument, so handleMessage runs
        // on the UI thread and may touch views even though the data arrives from a worker thread.
        mBookCommentHandler = new Handler( )
        {
                public void handleMessage( Message msg )
                {
                        //读取douban书籍
                		headButtonSwitch(DATA_LOAD_COMPLETE, 1);
                		// The header has already returned to its complete state for either
                		// outcome, so a failed load still leaves the refresh button visible for
                		// another try.
                		if(msg.what==1 &&msg.obj != null){
                			MyResult res = (MyResult)msg.obj;
                			comment_title.setText(cur_comment_title);
                			// The comment text is carried in the result's error-message field. The
                			// title comes from the intent, not from the response.
                			comment_body.setText(res.getErrorMessage());
                		}else if(msg.obj != null){
        					//show error toast
        					((AppException)msg.obj).makeToast(BookCommentDetail.this);                			
                		}
                }
        };			
		// Action 2 makes the loader pass isRefresh true to AppContext, as does the refresh button.
		loadDoubanBookComment(cur_comment_uri, mBookCommentHandler, 2);			
	}
	
	// 刷新按钮事件
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			loadDoubanBookComment(cur_comment_uri, mBookCommentHandler, 2);
		}
	};	


	// 按钮显示转换函数
	private void headButtonSwitch(int action,int tag) {
		// Tag 1 matters only in the loading state, where it also hides the content area.
		switch (action) {
		case DATA_LOAD_ING:
			if (tag == 1) {
				mLinearlayout.setVisibility(View.GONE);
			}

			mProgressbar.setVisibility(View.VISIBLE);
			mRefresh.setVisibility(View.GONE);

			break;
		case DATA_LOAD_COMPLETE:
			mLinearlayout.setVisibility(View.VISIBLE);

			mProgressbar.setVisibility(View.GONE);
			mRefresh.setVisibility(View.VISIBLE);
			break;

		}
	}
	/**
	 * Only actions 2 and 3 map to isRefresh true; any other value gives false. Example: action 2
	 * leads to getDoubanBookComment(uri, true).
	 */
	private void loadDoubanBookComment(final String comment_uri,final Handler handler, final int action) {
		headButtonSwitch(DATA_LOAD_ING,1);

		new Thread() {
			public void run() {
								
				// The message is built on the worker thread and filled in both the success branch
				// and the catch branch, so exactly one message reaches the handler per load.
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2 || action == 3) {
					isRefresh = true;
				}
				try {
					MyResult res = ((AppContext) getApplication()).getDoubanBookComment(comment_uri, isRefresh);
					msg.what = 1;
					msg.obj = res;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// sendMessage queues the message on the Handler's main-thread looper, which moves
				// the result back to the UI thread.
				handler.sendMessage(msg);
			}
		}.start();
	}	

}
