/*
 * Shows one book's details, its cover, the first few comments, and favorite and share actions.
 * There are two start paths. With a subject_id extra, loadDoubanBookThread fetches a DoubanBook,
 * mHandler starts saveDoubanBookThread, and mdoubanHandler turns the returned code into a local id
 * for loadBookDetail. Otherwise the book_id extra goes straight to loadBookDetail. Each worker
 * thread posts a what-1 result or a what-(-1) AppException to a main-thread Handler. mBookHandler
 * fills the views and stores my_book_detail, which the favorite and share listeners read.
 */
package com.lanvimex.app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.bean.DoubanBook;
import com.lanvimex.app.bean.MyBookDetail;
import com.lanvimex.app.bean.MyResult;
import com.lanvimex.app.common.FileUtils;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.widget.LinkView;

import java.io.File;
import java.util.List;

public class BookDetail extends BaseActivity {
	/**
	 * Action codes for headButtonSwitch: 1 is the loading state and 2 is the complete state.
	 */
	private final static int DATA_LOAD_ING = 1;
	private final static int DATA_LOAD_COMPLETE = 2;	

	private ImageView mBack;
	private ProgressBar mProgressbar;
	private ImageView mRefresh;
	private ProgressDialog mMyProgress;

    private LinearLayout mLinearlayout;
    private RadioButton mFavoriteBook,mShareBook;
	private Handler mBookHandler, mdoubanHandler, mHandler;

	/**
	 * A non-null value at start selects the fetch-save-load path in onCreate. Later the loaders
	 * overwrite it with the subject id from the fetched or loaded data.
	 */
	private String douban_subject_id = null; //切换豆瓣书后重新载入detail
    /**
     * The local book id. It is 0 if the intent has no book_id, and the save step replaces it with
     * the id it returns. Refresh, favorite and share all use it.
     */
    private int cur_book_id;
	/**
	 * Assigned only in mBookHandler after a successful load. The favorite and share listeners read
	 * it, so it is null until the first load succeeds.
	 */
	MyBookDetail my_book_detail = null;
	
    //豆瓣相关
	private LinearLayout doubanComments;
	/**
	 * Inflater used by mBookHandler to build one row per comment.
	 */
	private LayoutInflater listContainer;
	private ProgressBar mDoubanTopProgress;

    // 书籍相关
	public ImageView book_image;
	private TextView book_title;
	private TextView book_author;
	private TextView book_publisher;
	private TextView book_pubdate;
	private TextView book_isbn;
	private TextView book_rating;
	private TextView book_summary;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_detail);
		
		douban_subject_id = getIntent().getStringExtra("subject_id");
		
        cur_book_id = getIntent().getIntExtra("book_id", 0);

		mProgressbar = (ProgressBar) findViewById(R.id.book_detail_head_progress);
		mBack = (ImageView) findViewById(R.id.book_detail_back);
		mRefresh = (ImageView) findViewById(R.id.book_detail_refresh);
	    mLinearlayout = (LinearLayout)findViewById(R.id.book_detail_linearlayout);
		
		// 返回按钮
		mBack.setOnClickListener(UIHelper.finish(this));
		
		// 刷新按钮
		mRefresh.setOnClickListener(refreshClickListener);

		book_image = (ImageView) findViewById(R.id.book_detail_image);
		book_title = (TextView) findViewById(R.id.book_detail_title);
		book_author = (TextView) findViewById(R.id.book_detail_author);
		book_publisher = (TextView) findViewById(R.id.book_detail_publisher);
		book_pubdate = (TextView)findViewById(R.id.book_detail_pubdate);
		book_isbn = (TextView)findViewById(R.id.book_detail_isbn);
		book_rating = (TextView)findViewById(R.id.book_detail_douban_rating);
		book_summary = (TextView)findViewById(R.id.book_detail_intro);
		
		//豆瓣相关
		mDoubanTopProgress = (ProgressBar) findViewById(R.id.douban_topbar_progress);		
		// Hidden at start, and nothing in this class shows it again.
		mDoubanTopProgress.setVisibility(View.GONE);
		
		//分享按钮
        mShareBook = (RadioButton) findViewById(R.id.book_detail_footbar_share);
		mShareBook.setOnClickListener(shareClickListener);	
		 //收藏按钮
        mFavoriteBook = (RadioButton) findViewById(R.id.book_detail_footbar_favorite);
		mFavoriteBook.setOnClickListener(favoriteClickListener);	
		//前几个豆瓣书评
		doubanComments = (LinearLayout)findViewById(R.id.book_detail_douban_comments_container);
		listContainer = LayoutInflater.from(this);		
		
        // Runs on the main thread for each loadBookDetail result. On success it fills every field,
        // rebuilds the comment rows and sets the favorite label from the loaded status.
        mBookHandler = new Handler( )
        {
                public void handleMessage( Message msg )
                {
                		headButtonSwitch(DATA_LOAD_COMPLETE, 1);
                		if(msg.what==1 &&msg.obj != null){
                    		my_book_detail = (MyBookDetail)msg.obj;
                			String book_image_url = my_book_detail.getImageUrl();
                			// A URL ending in portrait.gif or an empty one falls back to the
                			// bundled default cover; any other URL goes to UIHelper.showUserFace.
                			if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url)){
                				book_image.setImageResource(R.drawable.default_book_pic);
                			}else{
                				UIHelper.showUserFace(book_image, book_image_url);
                			}                		                			
                			book_title.setText("书名： " + my_book_detail.getTitle());
                			book_author.setText("作者： " + my_book_detail.getAuthor());
                			book_publisher.setText("出版社： " + my_book_detail.getPublisher());
                			book_pubdate.setText("出版日期：" +my_book_detail.getPubdate());
                			book_isbn.setText("ISBN： "+ my_book_detail.getIsbn());
                			book_rating.setText("豆瓣评分： "+ my_book_detail.getRating());
                			// Concatenating with an empty string turns whatever getSummary returns
                			// into a String for setText.
                			book_summary.setText(""+ my_book_detail.getSummary());
        					//douban comments
        					doubanComments.setVisibility(View.GONE);
        					// The container is hidden and emptied before rows are added, so a
        					// refresh replaces the rows instead of appending a second copy. It is
        					// shown again only when there is at least one comment.
        					doubanComments.removeAllViews();
      					
        					List<MyBookDetail.doubanComment> comments = my_book_detail.getDoubanComments();
        					
        					if (comments.size()>0){
        						// Each comment becomes one inflated row. The comment object is set
        						// as the tag on both the row and its title view, so
        						// doubanClickListener can get it back from either.
        						for(MyBookDetail.doubanComment comment : comments) {
        							View view = listContainer.inflate(R.layout.book_detail_douban_comment_listitem, null);
        							
        							//头像
        							ImageView face = (ImageView)view.findViewById(R.id.douban_comment_userface);
        							//姓名 评论标题
        							TextView name = (TextView)view.findViewById(R.id.douban_comment_username);
        							TextView title = (TextView)view.findViewById(R.id.douban_comment_title);                        							
        							final LinkView content = (LinkView)view.findViewById(R.id.douban_comment_content);        							
        							
        							// A face URL ending in portrait.gif or an empty one uses the
        							// widget_dface drawable instead of a network load.
        							String faceURL = comment.author_image;
        							if(faceURL.endsWith("portrait.gif") || StringUtils.isEmpty(faceURL))
        								face.setImageResource(R.drawable.widget_dface);
        							else
        								UIHelper.showUserFace(face, faceURL);
        							
        							name.setText(comment.author);
        							title.setTag(comment);
        							title.setText(comment.title);
        							content.setLinkText(comment.summary);
        							
        							view.setTag(comment);
        							view.setOnClickListener(doubanClickListener);
        							
        							doubanComments.addView(view);
        						}		
        						doubanComments.setVisibility(View.VISIBLE);
        					}//end if douban comment	
        					
        					// The subject id is replaced with the one carried by the loaded
        					// detail.
        					douban_subject_id = my_book_detail.getSubjectId();
                			
                			//判断收藏状态
                			if(my_book_detail.getFavoriteStatus())
                				mFavoriteBook.setText("已收藏");
                			else
                				mFavoriteBook.setText("收藏");
                		}else if(msg.obj != null){
        					//show error toast
        					((AppException)msg.obj).makeToast(BookDetail.this);                			
                		}
                		mProgressbar.setVisibility(View.GONE);
						
                }
        };			
        
		// Receives the save result. On success the extra code is the local id as decimal text, for
		// example "42", which becomes cur_book_id 42 and loadBookDetail(42, mBookHandler, 2). A
		// result that is not OK ends the chain with the header already in its complete state.
		mdoubanHandler = new Handler( )
        {
                public void handleMessage( Message msg )
                {
                		headButtonSwitch(DATA_LOAD_COMPLETE, 1);
                		//保存到本地数据库后，返回本地id
                		if(msg.what==1){
                			MyResult res = (MyResult)msg.obj;
        					if(res.OK()) {
        						cur_book_id = Integer.parseInt(res.getExtraCode());
        						loadBookDetail(cur_book_id, mBookHandler, 2);
        					}      					
                		}else{
        					//show error toast
        					((AppException)msg.obj).makeToast(BookDetail.this);
                		}
						
                }
        };				
		//加载豆瓣信息，获取doubanId后，调用保存操作
		mHandler = new Handler()
		{
                        public void handleMessage( Message msg )
                        {
                                if( msg.what == 1 &&msg.obj != null)
                                {

                                	DoubanBook doubanbook = (DoubanBook) msg.obj;
                                	douban_subject_id  = doubanbook.getSubjectId();
                                	saveDoubanBookThread(douban_subject_id, mdoubanHandler, true);
                                }else if(msg.obj != null){
                                	((AppException) msg.obj).makeToast(BookDetail.this);
                                }
                        }
		};	
		
		

		
		//如果传入douban_id表示这本书还没保存在自己的数据库中,如果提供了book_id则直接请求数据
		if(douban_subject_id != null){
			// A subject id means the book is not yet stored locally, so it must be fetched and
			// saved before its local detail exists.
			loadDoubanBookThread(douban_subject_id, mHandler, true);
		}else{
			// With no subject id, the book_id extra (0 if absent) is loaded directly, and action 2
			// requests a refresh.
			loadBookDetail(cur_book_id, mBookHandler, 2);
		}		
	}
	
	// 刷新按钮事件
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Refresh always reloads by the local id and never repeats the fetch-and-save path.
			loadBookDetail(cur_book_id, mBookHandler, 2);
		}
	};	
	
	// 收藏按钮
	private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog is indeterminate and cancelable, and the result handler below dismisses
			// it when the request ends.
			mMyProgress = ProgressDialog.show(v.getContext(), null, "加载中···", true, true);
			// Created inside onClick on the main thread, so the worker's message is handled on the
			// UI thread.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if(mMyProgress!=null)
						mMyProgress.dismiss();
					
					if(msg.what == 1){
						MyResult res = (MyResult)msg.obj;
						if(res.OK()) {
							// After an OK result the stored status and label are flipped locally
							// instead of being reloaded. The server's message is then shown as a
							// toast.
							if(my_book_detail.getFavoriteStatus()){
								my_book_detail.setFavoriteStatus(false);
								mFavoriteBook.setText("收藏");
							}else{
								my_book_detail.setFavoriteStatus(true);
								mFavoriteBook.setText("已收藏");
							}
							UIHelper.ToastMessage(BookDetail.this, res.getErrorMessage());
						}						
					}else{						
						((AppException)msg.obj).makeToast(BookDetail.this);						
					}
				}
			};
			
			new Thread(){
				public void run() {
					Message msg = new Message();
					try {
						AppContext ac = (AppContext)getApplication();
						int uid = ac.getLoginUid();
						ac.addFavorite(uid, cur_book_id);
						MyResult res;
						// The choice between delete and add is made from my_book_detail's status
						// as the worker thread reads it when it runs.
						if(my_book_detail.getFavoriteStatus()){
							res = ac.delFavorite(uid, cur_book_id);
						}else{
							res = ac.addFavorite(uid, cur_book_id);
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
	//豆瓣评论点击
	private View.OnClickListener doubanClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Accepts a click on either a title TextView, whose tag is the comment, or a whole
			// row, whose title child holds the same tag.
			MyBookDetail.doubanComment comment = null;
			if(v instanceof TextView){
				comment = (MyBookDetail.doubanComment)v.getTag();
			}else{
				TextView tv = (TextView)v.findViewById(R.id.douban_comment_title);
				comment = (MyBookDetail.doubanComment)tv.getTag();
			}							
			// A view with no comment tag does nothing.
			if(comment == null) return;
			
			//显示豆瓣评论		
			UIHelper.showDoubanCommentDetail(v.getContext(),comment.title,comment.comment_uri);				
		}
	};
	
	
	//分享点击
	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Shares the cached cover if a file with the URL's file name exists under the app
			// files directory. Otherwise the dialog gets no image. Before the book has loaded
			// there is nothing to share.
			if(my_book_detail == null) return;
			// The share text and page address are built from the loaded title and the local book
			// id.
			String share_title = "读乐园 好书推荐：" + my_book_detail.getTitle() + "（分享自 @读乐园）";
			String share_url = "http://recommend.example/book/show/" + cur_book_id + ".html";
			final String share_img_url = my_book_detail.getImageUrl(); // 如果存在缓存，可以直接分享一张图片
			final String filename = FileUtils.getFileName(share_img_url);
			final Context context = v.getContext();
			// The candidate cover path is the app files directory joined with the file name taken
			// from the image URL.
			final String filepath = context.getFilesDir() + File.separator + filename;
			if(FileUtils.checkFilePathExists(filepath)){
				UIHelper.showShareDialog(BookDetail.this, share_title, share_url, filepath);				
			}else{
				UIHelper.showShareDialog(BookDetail.this, share_title, share_url, null);
			}			
		}
	};	

	// 按钮显示转换函数
	private void headButtonSwitch(int action,int tag) {
		// Only actions 1 and 2 change anything. Tag 1 matters only when loading, where it also
		// hides the content area.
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
	 * Switches the header to loading, then fetches the book for the subject id on a worker thread.
	 * It posts what 1 with the DoubanBook, or what -1 with the AppException.
	 */
	private void loadDoubanBookThread(final String subject_id,final Handler handler,
			final boolean isRefresh) {
		headButtonSwitch(DATA_LOAD_ING,1);

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					DoubanBook doubanbook =((AppContext) getApplication()).getDoubanBookBySubject(subject_id, isRefresh); 	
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
	 * Does not change the header, so it runs while the loading state set by loadDoubanBookThread
	 * is still showing.
	 */
	private void saveDoubanBookThread(final String subject_id,final Handler handler,
			final boolean isRefresh) {

		new Thread() {
			public void run() {
								
				Message msg = new Message();
				try {
					MyResult res = ((AppContext) getApplication())
							.saveDoubanBook(subject_id, isRefresh);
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

	
	/**
	 * Actions 2 and 3 map to isRefresh true and any other value to false. Every call in this class
	 * passes 2.
	 */
	private void loadBookDetail(final int book_id,final Handler handler, final int action) {
		headButtonSwitch(DATA_LOAD_ING,1);

		new Thread() {
			public void run() {
								
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2 || action == 3) {
					isRefresh = true;
				}
				try {
					// This local variable shadows the field of the same name. The field is
					// assigned only when mBookHandler receives the result.
					MyBookDetail my_book_detail = ((AppContext) getApplication()).getBookDetail(book_id, isRefresh);
					msg.what = 1;
					msg.obj = my_book_detail;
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
