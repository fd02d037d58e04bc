/*
 * Shows a Douban book looked up by subject id and lets the user publish or update a recommendation
 * for it in a booklist, or add it to favorites. initView reads the intent extras, wires the views
 * and starts the detail load; its result reaches mHandler on the main thread, which fills the book
 * views and then starts saveDoubanBookThread, whose result goes to mdoubanHandler and sets
 * cur_book_id. Every worker thread posts a Message with what 1 and the result, or what -1 and the
 * AppException. Publishing sends cur_book_id to the server, so it relies on that id being set by
 * the intent or by the save step.
 */
package com.lanvimex.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.bean.DoubanBook;
import com.lanvimex.app.bean.MyResult;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.widget.LoadingDialog;

/**
 * 推书结果页面
 * 
 */
public class AddBookResult extends BaseActivity
{
	private ImageButton mClose;
	private EditText mEditer;
	private ProgressDialog mMyProgress;
	private Button mPublish;
	private Button mFavorite;
	private Handler mHandler;
	private Handler mdoubanHandler;
	private LoadingDialog loading;

	/**
	 * Starts as the intent's subject id and is replaced by the loaded book's subject id;
	 * favoriting does nothing while it is null.
	 */
	private String douban_subject_id = null;
	private int cur_booklist_id;
	/**
	 * Overwritten in initView by the "book_id" extra, which defaults to 0, and later by the save
	 * result.
	 */
	private int cur_book_id = -1;
	/**
	 * True makes publish call addBookResult and false makes it call updateRecomment; only a
	 * positive book id from the intent clears it.
	 */
	private boolean is_new = true;

	private LinearLayout book_frame;
	public ImageView book_image;
	private TextView book_title;
	private TextView book_author;
	private TextView book_publisher;
	private TextView book_pubdate;
	private TextView book_isbn;
	private TextView book_rating;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_book_result);
		initView();
	}

	private void initView() {
		douban_subject_id = this.getIntent().getStringExtra("subject_id");
		cur_booklist_id = this.getIntent().getIntExtra("booklist_id", 0);
		cur_book_id = this.getIntent().getIntExtra("book_id", 0);

		mClose = (ImageButton) findViewById(R.id.addbook_close_button);
		mEditer = (EditText) findViewById(R.id.addbook_content);
		mPublish = (Button) findViewById(R.id.addbook_publish);
		mFavorite = (Button) findViewById(R.id.addbook_favorite);
		// For example, book_id 5 pre-fills the editor from the "recomment" extra, relabels the
		// button and switches to update mode, while book_id 0 keeps add mode.
		if (this.cur_book_id > 0) {
			this.mEditer.setText(this.getIntent().getStringExtra("recomment"));
			this.mPublish.setText("更新推荐语");
			this.is_new = false;
		}

		mClose.setOnClickListener(UIHelper.finish(this));
		mPublish.setOnClickListener(publishClickListener);
		mFavorite.setOnClickListener(favoriteClickListener);
		
        book_frame = (LinearLayout) this.findViewById(R.id.add_douban_book_frame);
        // Stays hidden until mHandler has details to show.
        book_frame.setVisibility(View.GONE);

        book_image = (ImageView) this.findViewById(R.id.douban_book_image);
        book_title = (TextView) this.findViewById(R.id.douban_book_title);
        book_author = (TextView) this.findViewById(R.id.douban_book_author);
        book_publisher = (TextView) this.findViewById(R.id.douban_book_publisher);
        book_pubdate = (TextView) this.findViewById(R.id.douban_book_pubdate);
        book_isbn = (TextView) this.findViewById(R.id.douban_book_isbn);
        book_rating = (TextView) this.findViewById(R.id.douban_book_rating);
		
		
		// Receives saveDoubanBookThread results; on OK the extra code is parsed as an int and
		// becomes cur_book_id for a later publish.
		mdoubanHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if ( msg.what ==1 )
				{
					MyResult res = (MyResult)msg.obj;
					if (res.OK()) {
						cur_book_id = Integer.parseInt(res.getExtraCode());
					}				
				}
				else
				{
					((AppException)msg.obj).makeToast(AddBookResult.this);
				}
			}
		};

		// Receives loadDoubanBookThread results; the loading dialog is dismissed first whatever
		// the outcome.
		mHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
	    			if(loading!=null)  loading.dismiss();
				// A what of 1 with a null book shows nothing and leaves the frame hidden.
				if ( msg.what ==1 &&  msg.obj != null)
				{
					DoubanBook doubanbook = (DoubanBook)msg.obj;
					String book_image_url = doubanbook.getImageUrl();
					// Falls back to the bundled cover when the URL ends with "portrait.gif" or is
					// empty.
					if ( book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
						book_image.setImageResource(R.drawable.default_book_pic);
					else
	       				UIHelper.showUserFace(book_image, book_image_url);
	        			book_title.setText("书名： " + doubanbook.getTitle());
	        			book_author.setText("作者： " + doubanbook.getAuthor());
					book_publisher.setText("出版社： " +doubanbook.getPublisher());
					book_pubdate.setText("出版日期：" + doubanbook.getPubdate());
					book_isbn.setText("ISBN： " + doubanbook.getIsbn());	
					book_rating.setText("豆瓣评分： " + doubanbook.getRating());
					book_frame.setVisibility(View.VISIBLE);	
					// The book is saved only after a successful load, using the subject id the
					// loaded book reports.
					douban_subject_id = doubanbook.getSubjectId();
					saveDoubanBookThread(douban_subject_id, mdoubanHandler, true);
				}
				else if (msg.obj != null)
				{
					((AppException)msg.obj).makeToast(AddBookResult.this);
				}
			}
		};
		// Started after both handlers exist, because the worker thread posts to mHandler and the
		// chain continues to mdoubanHandler.
		loadDoubanBookThread(douban_subject_id, mHandler, true);
	}

	// 通过线程加载豆瓣Book详情
	private void loadDoubanBookThread(final String subject_id, final Handler handler, final boolean isRefresh) {
		// Kept in a field so mHandler can dismiss it when the result arrives.
		loading = new LoadingDialog(this);
		loading.setLoadText("正在加载···");
		loading.show();
		new Thread() 
		{
			public void run() 
			{
				Message msg = new Message();
				try {
					AppContext ac = (AppContext)getApplication();
					// isRefresh is passed through unchanged to AppContext.
					DoubanBook doubanbook = ac.getDoubanBookBySubject(subject_id, isRefresh);			
					msg.what = 1;
					msg.obj = doubanbook;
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
	 * Follows the same message protocol as the load thread but shows no dialog.
	 */
	private void saveDoubanBookThread(final String subject_id, final Handler handler, final boolean isRefresh) {
		new Thread() 
		{
			public void run() 
			{
				Message msg = new Message();
				MyResult res;
				try {
					AppContext ac = (AppContext)getApplication();
					res = ac.saveDoubanBook(subject_id, isRefresh);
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
	
	private View.OnClickListener publishClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Read on the UI thread and captured as final so the worker thread sends the text as
			// it was at click time.
			final String content = mEditer.getText().toString(); 

			//判断是否有输入内容
			if(StringUtils.isEmpty(content)){
				UIHelper.ToastMessage(v.getContext(), "推荐理由不能为空");
				return;
			}

			// The last two arguments make the dialog indeterminate and cancelable.
			mMyProgress = ProgressDialog.show(v.getContext(), null, "发布中···", true, true);
			
			// Created inside onClick on the UI thread, so handleMessage runs there and can touch
			// views and finish the activity.
			final Handler handler = new Handler() 
			{
				@Override
				public void handleMessage(Message msg) 
				{
					if(mMyProgress!=null)  mMyProgress.dismiss();
					if (msg.what ==1 )
					{
						MyResult res = (MyResult)msg.obj;					
						// The server message is toasted whether or not the result is OK.
						UIHelper.ToastMessage(AddBookResult.this , res.getErrorMessage());
						if(res.OK())
						{
							// On success the message is handed back to the caller with RESULT_OK
							// and the screen closes; on failure it stays open for another try.
							Intent intent = new Intent();
							intent.putExtra("message", res.getErrorMessage());
							setResult(RESULT_OK, intent);
							finish();
						}				
					}
					else
					{
						((AppException)msg.obj).makeToast(AddBookResult.this);
					}
				}
			};

			new Thread() 
			{
				public void run() 
				{
					Message msg = new Message();
					MyResult res = null;
					try {
						AppContext ac = (AppContext)getApplication();
						int loginuid = ac.getLoginUid();
						
						// Both calls take the same arguments; only is_new decides between adding
						// and updating.
						if (is_new) 
							res = ac.addBookResult(loginuid, cur_booklist_id, cur_book_id, content);
						else
							res = ac.updateRecomment(loginuid, cur_booklist_id, cur_book_id, content);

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

	private View.OnClickListener favoriteClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Clicks before any subject id is known are ignored.
			if (douban_subject_id != null)
			{
				mMyProgress = ProgressDialog.show(v.getContext(), null, "收藏中···", true, true);

				final Handler handler = new Handler() 
				{
					@Override
					public void handleMessage(Message msg) 
					{
						if(mMyProgress!=null)  mMyProgress.dismiss();
						if (msg.what ==1 )
						{
							MyResult res = (MyResult)msg.obj;	
							// Only a successful result is toasted.
							if(res.OK())
								UIHelper.ToastMessage(AddBookResult.this, res.getErrorMessage());
						}
						else
						{
							((AppException)msg.obj).makeToast(AddBookResult.this);
						}
					}
				};

				new Thread() 
				{
					public void run() 
					{
						Message msg = new Message();
						MyResult res = null;
						try {
							AppContext ac = (AppContext)getApplication();
							int loginuid = ac.getLoginUid();
							if (douban_subject_id != null)
								res = ac.scanFavorite(loginuid, douban_subject_id);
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
		}
	};
}
