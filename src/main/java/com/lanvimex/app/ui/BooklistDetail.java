/*
 * Shows one book list: a header with the owner's avatar, title, update time and view count, a
 * pull-to-refresh list of the list's book items fetched 20 per page, and a search panel whose
 * results can be added to the list. Each network call runs on a new Thread and posts a Message to
 * a Handler created on the UI thread, so every view update happens on the UI thread. In these
 * messages, what holds a count, 1 or 0 for the outcome, or -1 with the AppException in obj, and
 * arg1 holds an action code: 1 first load, 2 forced refresh, 3 next page, 4 alternate search. The
 * item list and the search list each keep a paging state that gates loading more on scroll. The
 * footer offers follow, share, barcode scan and comment posting, and the public methods start a
 * comment or remove, favourite or vote on an item.
 */
package com.lanvimex.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.adapter.ListViewBookAdapter;
import com.lanvimex.app.adapter.ListViewMyBooklistItemAdapter;
import com.lanvimex.app.bean.BookItem;
import com.lanvimex.app.bean.BookItemList;
import com.lanvimex.app.bean.MyBooklistDetail;
import com.lanvimex.app.bean.MyBooklistDetail.MyBooklistItem;
import com.lanvimex.app.bean.MyResult;
import com.lanvimex.app.bean.Notice;
import com.lanvimex.app.common.FileUtils;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.widget.PullToRefreshListView;
import com.lanvimex.app.widget.PullToRefreshListView.OnRefreshListener;
import com.lanvimex.zxing.activity.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BooklistDetail extends BaseActivity {
	
	private Button mFootPubcomment;
	private EditText mFootEditer;
	private ViewSwitcher mFootViewSwitcher;
	private RadioButton mShare;
	private RadioButton mFollowBL;
	private Button mFootScanBarcode;
	private ImageView mBack;
	private ImageView mRefresh;
	private ProgressBar mProgressbar;
	private ImageView userface;
	private TextView username;
	private TextView content;
	private TextView edit_booklist;
	private TextView date;
	private TextView commentCount;
	private LinearLayout mLinearlayout;
	private ProgressBar mSearchProgressbar;
	private Handler mHandler;
	private PullToRefreshListView mLvMyBooklistItem;
	private ListViewMyBooklistItemAdapter lvMyBooklistItemAdapter;
	/**
	 * Passed to the adapter at construction and only changed in place (clear, addAll, add,
	 * remove), never reassigned; each change is followed by notifyDataSetChanged.
	 */
	private List<MyBooklistItem> lvMyBooklistItemData = new ArrayList<MyBooklistItem>();
	private View lvMyBooklistItem_footer;
	private TextView lvMyBooklistItem_foot_more;
	private ProgressBar lvMyBooklistItem_foot_progress;
	private Handler mMyBooklistItemHandler;
	/**
	 * Paging state of the item list: 1 means more pages can load, 2 a page is loading, 3 all
	 * loaded, 4 empty. It starts at 0, so scrolling loads nothing before the first response, and
	 * only state 1 lets a scroll to the footer fetch the next page.
	 */
	private int curLvDataState;
	/**
	 * Action codes for headButtonSwitch and searchheadButtonSwitch; any other value leaves the
	 * views unchanged.
	 */
	private static final int DATA_LOAD_ING = 0x001;
	private static final int DATA_LOAD_COMPLETE = 0x002;
	/**
	 * Written by loadBooklistDetail on a worker thread and read by the UI handlers and footer
	 * listeners; it stays null until the first detail load returns, which is why share and follow
	 * check it first.
	 */
	private MyBooklistDetail my_booklist_detail;
	private int curCatalog;
	private Button mSearchBtn;
	private EditText mSearchEditer;
	/**
	 * The page of items most recently fetched by loadLvMyBooklistItemData, written from the worker
	 * thread; the share listener takes its cover image from this list's first element.
	 */
	private List<MyBooklistItem> my_booklistitem_list;
	private ProgressDialog mProgress; 
	/**
	 * Item whose comment is being written, set by startPubComment; 0 means none has been chosen,
	 * and publishing is then refused.
	 */
	private int cur_booklistitem_id=0;
	/**
	 * Items received so far across pages, less any deleted here; dividing it by the page size of
	 * 20 gives the next page index, e.g. 40 received means page 2 is requested next.
	 */
	private int lvSumData;
	private ListView mlvSearchBook;
	private ListViewBookAdapter lvSearchBookAdapter;
	private List<BookItem> lvSearchBookData = new ArrayList<BookItem>();
	private Handler mSearchBookHandler;
	private View lvSearchBook_footer;
	private TextView lvSearchBook_foot_more;
	private ProgressBar lvSearchBook_foot_progress;
	/**
	 * Sum of the page sizes reported by the search responses so far; divided by
	 * AppContext.PAGE_SIZE it gives the next search page index.
	 */
	private int lvSearchBookSumData;
	public InputMethodManager imm;
	private int cur_booklist_id;
	/**
	 * Query captured from the editor when a search starts; next-page loads reuse it, so text typed
	 * afterwards affects nothing until a new search is started.
	 */
	private String curSearchContent ="";
	/**
	 * Login uid read once in initView; it decides whether the edit link appears and is the author
	 * of posted comments.
	 */
	private int cur_login_uid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booklist_detail);
		// initView must run first: it reads the booklist id and finds the views that the handlers
		// built in initData update when the first loads return. The search handler is assigned
		// last, but the search listeners read it only when clicked.
		initView();
		initData();
		initSearchBookListView();
		initSearchData();
	}
	
	/**
	 * Both loaders share one spinner and refresh icon. Tag 1, used by the detail load, also hides
	 * the header block while loading; completion shows it again whatever the tag.
	 */
	private void headButtonSwitch(int action,int tag){
		switch (action) {
		case DATA_LOAD_ING:
			if(tag==1){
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
	 * Makes the search button unclickable while a search is running, so taps can't start a second
	 * search, and restores it when the response arrives.
	 */
	private void searchheadButtonSwitch(int action){
		switch (action) {
		case DATA_LOAD_ING:
			mSearchBtn.setClickable(false);
			mSearchProgressbar.setVisibility(View.VISIBLE);
			break;
		case DATA_LOAD_COMPLETE:
			mSearchBtn.setClickable(true);
			mSearchProgressbar.setVisibility(View.GONE);
			break;
		}
	}
	
	private void initView(){
		// Defaults to 0 when the intent has no extra; the follow listener treats 0 as no list.
		// curCatalog stays 1 and is passed to every item load.
		cur_booklist_id=this.getIntent().getIntExtra("booklist_id", 0);
		curCatalog=1;
		
		AppContext ac = (AppContext) getApplication();
		cur_login_uid = ac.getLoginUid();
		
		mBack = (ImageView) this.findViewById(R.id.booklist_detail_back);
		mRefresh = (ImageView) this.findViewById(R.id.booklist_detail_refresh);
		mProgressbar = (ProgressBar) this
				.findViewById(R.id.booklist_detail_head_progress);
		mLinearlayout = (LinearLayout) this.findViewById(R.id.booklist_detail_linearlayout);
		mBack.setOnClickListener(UIHelper.finish(this));
		mRefresh.setOnClickListener(refreshClickListener);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mFootViewSwitcher = (ViewSwitcher)this.findViewById(R.id.booklist_detail_foot_viewswitcher);
		mFootPubcomment = (Button)this.findViewById(R.id.booklist_detail_foot_pubcomment);
		mFootPubcomment.setOnClickListener(commentpubClickListener);
		mFootEditer = (EditText)this.findViewById(R.id.booklist_detail_foot_editer);
		mFootEditer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showIMM(true);
			}
		});
		// Only reaches this listener while the editor has focus. Back returns the footer to its
		// buttons and hides the editor and keyboard. Every back key event is consumed, even when
		// the buttons already show, so back doesn't close the screen from here.
		mFootEditer.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if(mFootViewSwitcher.getDisplayedChild()==1){
						mFootViewSwitcher.setDisplayedChild(0);
						mFootEditer.clearFocus();
						mFootEditer.setVisibility(View.GONE);
						showIMM(false);
					}
					return true;
				} else{
					return false;
				}
			}
		});
		mFootScanBarcode = (Button)this.findViewById(R.id.booklist_detail_footbar_scanbarcode);
		mFootScanBarcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 1 is the one onActivityResult checks before reloading; the scanner
				// also gets the list id.
				Intent openCameraIntent = new Intent(v.getContext(), CaptureActivity.class);
				openCameraIntent.putExtra("booklist_id", cur_booklist_id);
				startActivityForResult(openCameraIntent, 1);
			}
		});
		mFollowBL = (RadioButton)this.findViewById(R.id.booklist_detail_footbar_follow);
		mFollowBL.setOnClickListener(followClickListener);
		mShare = (RadioButton)this.findViewById(R.id.booklist_detail_footbar_share);
		mShare.setOnClickListener(shareClickListener);
		
		userface = (ImageView)this.findViewById(R.id.booklist_content_listitem_userface);
		username = (TextView)this.findViewById(R.id.booklist_content_listitem_username);
		content = (TextView)this.findViewById(R.id.booklist_content_listitem_title);
		edit_booklist = (TextView)this.findViewById(R.id.booklist_content_listitem_edit_booklist);
		edit_booklist.setOnClickListener(editbooklistClickListener);
		date = (TextView)this.findViewById(R.id.booklist_content_listitem_date);
		commentCount = (TextView)this.findViewById(R.id.booklist_content_listitem_commentCount);
		
		this.lvMyBooklistItem_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		this.lvMyBooklistItem_foot_more = (TextView)this.lvMyBooklistItem_footer.findViewById(R.id.listview_foot_more);
		this.lvMyBooklistItem_foot_progress = (ProgressBar)this.lvMyBooklistItem_footer.findViewById(R.id.listview_foot_progress);
		// The adapter needs cur_booklist_id, so the intent extra has to be read above this line.
		lvMyBooklistItemAdapter = new ListViewMyBooklistItemAdapter(this, lvMyBooklistItemData, R.layout.booklist_detail_listitem, cur_booklist_id);
		mLvMyBooklistItem = (PullToRefreshListView)this.findViewById(R.id.booklist_detail_bookitems);
		// The footer is added before setAdapter, which older Android versions require.
		mLvMyBooklistItem.addFooterView(lvMyBooklistItem_footer);
		mLvMyBooklistItem.setAdapter(lvMyBooklistItemAdapter);
		mLvMyBooklistItem.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position 0 and the footer row carry no item. Otherwise the item is read from the
				// row's tag when the row is a TextView, or from the tag of its book image.
				if(position == 0 || view == lvMyBooklistItem_footer) return;
				
				MyBooklistItem my_booklist_item = null;
				if(view instanceof TextView){
					my_booklist_item=(MyBooklistItem)view.getTag();
				}else{
					ImageView img = (ImageView)view.findViewById(R.id.bookitem_listitem_book_image);
					my_booklist_item = (MyBooklistItem)img.getTag();
				}
				
				if(my_booklist_item == null) return;
				
				UIHelper.showBookDetail(BooklistDetail.this, my_booklist_item.book_id);
			}
		});
		mLvMyBooklistItem.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwards the event so the list's own onScrollStateChanged still runs alongside
				// the paging logic below.
				mLvMyBooklistItem.onScrollStateChanged(view, scrollState);
				
				if(lvMyBooklistItemData.size() == 0) return;
				
				boolean scrollEnd = false;
				try {
					// The end counts as reached when the footer is the last visible row;
					// getPositionForView can fail for a detached footer, and that case counts as
					// not at the end.
					if(view.getPositionForView(lvMyBooklistItem_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				// Moving to state 2 before starting the load keeps further scroll events from
				// starting duplicate page requests until the handler sets the state again.
				if(scrollEnd && curLvDataState==1)
				{
					mLvMyBooklistItem.setTag(2);
					curLvDataState = 2;
					lvMyBooklistItem_foot_more.setText(R.string.load_ing);
					lvMyBooklistItem_foot_progress.setVisibility(View.VISIBLE);
					int pageIndex = lvSumData/20;
					loadLvMyBooklistItemData(cur_booklist_id,curCatalog,pageIndex,mMyBooklistItemHandler,3);
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				mLvMyBooklistItem.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		mLvMyBooklistItem.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Uses the same item lookup as a click; false is returned for rows without an item
				// so the event is not consumed.
				if(position == 0 || view == lvMyBooklistItem_footer) return false;
				
				MyBooklistItem my_booklist_item = null;
				if(view instanceof TextView){
					my_booklist_item=(MyBooklistItem)view.getTag();
				}else{
					ImageView img = (ImageView)view.findViewById(R.id.bookitem_listitem_book_image);
					my_booklist_item = (MyBooklistItem)img.getTag();
				}
				
				if(my_booklist_item == null) return false;
				
				final MyBooklistItem item = my_booklist_item;
				
				AppContext ac = (AppContext)getApplication();
				int uid = ac.getLoginUid();
				
				// Only the item's own owner (user_id equal to the login uid) can delete it; for
				// anyone else nothing happens, though the long click is still consumed by the true
				// below.
				if(uid==my_booklist_item.user_id){
					Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							if (msg.what == 1) {
								MyResult res = (MyResult) msg.obj;
								if(res.OK()){
									// Decrementing the received count keeps the next page index in
									// step with what the server now holds; the item is removed by
									// object identity.
									lvSumData=lvSumData-1;
									lvMyBooklistItemData.remove(item);
									lvMyBooklistItemAdapter.notifyDataSetChanged();
								}
								//提示信息
								UIHelper.ToastMessage(BooklistDetail.this, res
										.getErrorMessage());
							} else {
								((AppException) msg.obj).makeToast(BooklistDetail.this);
							}
						}
					};
					new Thread() {
						public void run() {
							Message msg = new Message();
							try {
								msg.obj = ((AppContext) getApplication()).delBooklistItem(uid, item.id);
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

				return true;
			}
		});
		// Pull-to-refresh reloads page 0 with action 2, which forces a refresh and ends the
		// refresh animation in the handler.
		mLvMyBooklistItem.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				loadLvMyBooklistItemData(cur_booklist_id,curCatalog,0,mMyBooklistItemHandler,2);
			}
		});
		
		mSearchBtn = (Button)findViewById(R.id.search_douban_book_btn);
		mSearchEditer = (EditText)findViewById(R.id.search_douban_book_editer);
		mSearchProgressbar = (ProgressBar)this
				.findViewById(R.id.search_douban_book_progress);
		mSearchBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				mSearchEditer.clearFocus();
				
				curSearchContent = mSearchEditer.getText().toString();
				
				// A button search always starts at page 0 with action 1, replacing any earlier
				// results.
				loadLvSearchBookData(1, 0, mSearchBookHandler, 1);
			}
		});
		mSearchEditer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					imm.showSoftInput(v, 0);
				} else {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		mSearchEditer.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						|| keyCode == KeyEvent.KEYCODE_SEARCH) {
					// onKey fires for both key-down and key-up. The tag toggles between null and
					// 1, so the search runs once per press, on the first event, and the second
					// event only resets the tag.
					if (v.getTag() == null) {
						v.setTag(1);
						mSearchEditer.clearFocus();
						
						curSearchContent = mSearchEditer.getText().toString();
						
						loadLvSearchBookData(1, 0, mSearchBookHandler, 1);
					} else {
						v.setTag(null);
					}
					return true;
				} else {
					return false;
				}
			}
		});
	}
	
	/**
	 * Handles search responses: actions 1, 2 and 4 replace the results, action 3 appends, and the
	 * page size reported by the response sets the list tag to 1 (more to load), 3 (complete) or 4
	 * (empty).
	 */
	private void initSearchData() {
		mSearchBookHandler = new Handler() {
			public void handleMessage(Message msg) {
				searchheadButtonSwitch(DATA_LOAD_COMPLETE);
				//数据处理
				if(msg.what >= 0){
					BookItemList book_item_list = (BookItemList)msg.obj;
					switch (msg.arg1) {
					case 1:
					case 2:
					case 4:
						// For a fresh search the running total restarts at this response's page
						// size.
						lvSearchBookSumData=msg.what;
						
						lvSearchBookData.clear();//先清除原有数据
						lvSearchBookData.addAll(book_item_list.getBookList());
						break;
					case 3:
						// When appending, results already shown (same id) are skipped so
						// overlapping pages don't duplicate rows; the comparison is a nested scan
						// over both lists.
						lvSearchBookSumData+=msg.what;
						if(lvSearchBookData.size() > 0){
							for(BookItem bookitem1 : book_item_list.getBookList()){
								boolean b = false;
								for(BookItem bookitem2 : lvSearchBookData){
									if(bookitem1.getId() == bookitem2.getId()){
										b = true;
										break;
									}
								}
								if(!b) lvSearchBookData.add(bookitem1);
							}
						}
						else
							lvSearchBookData.addAll(book_item_list.getBookList());
						break;
					}
					
					// A page smaller than PAGE_SIZE ends paging (tag 3); a full page leaves more
					// to load (tag 1). The adapter is notified only inside these branches.
					if(msg.what < AppContext.PAGE_SIZE){//数据已经全部加载
						mlvSearchBook.setTag(3);
						lvSearchBookAdapter.notifyDataSetChanged();
						lvSearchBook_foot_more.setText(R.string.load_full);
					}
					else if(msg.what == AppContext.PAGE_SIZE){//数据未加载完
						mlvSearchBook.setTag(1);
						lvSearchBookAdapter.notifyDataSetChanged();
						lvSearchBook_foot_more.setText(R.string.load_more);
					}
				}
				else if(msg.what == -1){
					//有异常--显示加载出错 & 弹出错误消息
					mlvSearchBook.setTag(1);
					lvSearchBook_foot_more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(BooklistDetail.this);
				}
				// An empty result overrides the states above, including the error state, with tag
				// 4.
				if(lvSearchBookData.size()==0){
					mlvSearchBook.setTag(4);
					lvSearchBook_foot_more.setText(R.string.load_empty);
				}
				lvSearchBook_foot_progress.setVisibility(View.GONE);
				// Fresh searches scroll back to the top; appended pages keep the current position.
				if(msg.arg1!=3)
				{
					mlvSearchBook.setSelection(0);
				}
			}
		};
	}
	
	private void initSearchBookListView() {
		lvSearchBook_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvSearchBook_foot_more = (TextView)lvSearchBook_footer.findViewById(R.id.listview_foot_more);
		lvSearchBook_foot_progress = (ProgressBar)lvSearchBook_footer.findViewById(R.id.listview_foot_progress);
		lvSearchBookAdapter = new ListViewBookAdapter(this, lvSearchBookData, R.layout.book_listitem);
		mlvSearchBook = (ListView)findViewById(R.id.search_doubanbook_listview);
		// The results list stays hidden until a search starts; loadLvSearchBookData shows it and
		// hides the header block.
		mlvSearchBook.setVisibility(View.GONE);
		mlvSearchBook.addFooterView(lvSearchBook_footer);
		mlvSearchBook.setAdapter(lvSearchBookAdapter);
		mlvSearchBook.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(view == lvSearchBook_footer) return;
				
				BookItem book_item = null;
				if(view instanceof TextView){
					book_item=(BookItem)view.getTag();
				}else{
					// Search rows keep their BookItem on the title view's tag; a TextView row
					// keeps it on itself.
					TextView title = (TextView)view.findViewById(R.id.book_listitem_title);
					book_item = (BookItem)title.getTag();
				}
				
				if(book_item == null) return;
				
				// Choosing a result swaps back to the header view and opens the add-book screen
				// with the book's subject id and this list's id.
				mlvSearchBook.setVisibility(View.GONE);
				mLinearlayout.setVisibility(View.VISIBLE);
				UIHelper.showAddBookResult(BooklistDetail.this, book_item.getSubjectId(), cur_booklist_id);
			}
		});
		mlvSearchBook.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
				if(lvSearchBookData.size() == 0) return;
				
				boolean scrollEnd = false;
				try {
					if(view.getPositionForView(lvSearchBook_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				// The list's tag holds the search paging state (1 more, 2 loading, 3 complete, 4
				// empty); converting it to an int gives the state to compare.
				int lvDataState = StringUtils.toInt(mlvSearchBook.getTag());
				if(scrollEnd && lvDataState==1)
				{
					mlvSearchBook.setTag(2);
					lvSearchBook_foot_more.setText(R.string.load_ing);
					lvSearchBook_foot_progress.setVisibility(View.VISIBLE);
					// E.g. with PAGE_SIZE 20 and 40 results reported so far, page index 2 is
					// requested, appended with action 3.
					int pageIndex = lvSearchBookSumData/AppContext.PAGE_SIZE;
					loadLvSearchBookData(1, pageIndex, mSearchBookHandler, 3);
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the scanner (request 1) with result data reloads the
		// header and the items, both forced.
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				if (requestCode == 1) {
					loadBooklistDetail(cur_booklist_id,mHandler,true);
					loadLvMyBooklistItemData(cur_booklist_id,curCatalog,0,mMyBooklistItemHandler,2);
				}
			}
		}
	}
	
	/**
	 * With an empty query this only shows a toast: no spinner and no thread. Otherwise it shows
	 * the spinner, swaps the header block for the results list and reports the page size given by
	 * the response in msg.what.
	 */
	private void loadLvSearchBookData(final int catalog,final int pageIndex,final Handler handler,final int action){
		if(StringUtils.isEmpty(curSearchContent)){
			UIHelper.ToastMessage(BooklistDetail.this, "请输入搜索内容");
			return;
		}
		
		searchheadButtonSwitch(DATA_LOAD_ING);
		mLinearlayout.setVisibility(View.GONE);
		mlvSearchBook.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// The same page size sets the thresholds in mSearchBookHandler.
					BookItemList book_item_list = ((AppContext) getApplication()).SearchDouban(catalog, curSearchContent, pageIndex, AppContext.PAGE_SIZE);
					msg.what = book_item_list.getPageSize();
					msg.obj = book_item_list;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Builds a listener that searches from page 0 with action 4, which the search handler treats
	 * like a fresh search.
	 */
	private View.OnClickListener searchBtnClick(final Button btn, final int catalog) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				mSearchEditer.clearFocus();
				
				curSearchContent = mSearchEditer.getText().toString();
				
				loadLvSearchBookData(1, 0, mSearchBookHandler, 4);
			}
		};
	}
	
	/**
	 * Actions 2 (refresh) and 3 (next page) ask getBooklistDetail to refresh, while action 1 does
	 * not; msg.what is the number of items in the returned page, which the handler compares with
	 * 20.
	 */
	private void loadLvMyBooklistItemData(final int booklist_id,final int catalog,final int pageIndex,final Handler handler,final int action){
		headButtonSwitch(DATA_LOAD_ING,2);
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if(action == 2 || action == 3)
					isRefresh = true;
				try {
					my_booklistitem_list = ((AppContext) getApplication()).getBooklistDetail(booklist_id, pageIndex, isRefresh).getMyBooklistItems();
					msg.what = my_booklistitem_list.size();
					msg.obj = my_booklistitem_list;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private void initData() {
		// The detail handler must exist before loadBooklistDetail starts, since the thread posts
		// to the handler it is given.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				headButtonSwitch(DATA_LOAD_COMPLETE,1);
				//数据处理
				if(msg.what == 1){
					//UI显示
					String faceURL = my_booklist_detail.getUserAvatar();
					// Falls back to the bundled default face when the avatar URL is empty or ends
					// with the portrait.gif default name.
					if (!faceURL.endsWith("portrait.gif")&&!StringUtils.isEmpty(faceURL)){
						UIHelper.showUserFace(userface,faceURL);
					} else {
						userface.setImageResource(R.drawable.widget_dface);
					}
					userface.setOnClickListener(faceClickListener);
					userface.setTag(my_booklist_detail);
					username.setText(my_booklist_detail.getUserName());
					content.setText(my_booklist_detail.getTitle());
					date.setText(StringUtils.friendly_time(my_booklist_detail.getUpdateTime()));
					commentCount.setText("  "+my_booklist_detail.getViewsCount()+"阅");
					
					// The edit link appears only for the list's owner.
					if(my_booklist_detail.getUserId()==cur_login_uid){
						edit_booklist.setVisibility(View.VISIBLE);
					}
					
					AppContext ac = (AppContext)getApplication();
					// The follow button reads as back for the owner; for others it shows followed
					// or unfollowed from the loaded follow status.
					if(my_booklist_detail.getUserId() == ac.getLoginUid())
						mFollowBL.setText("返回");
					else if(my_booklist_detail.getFollowStatus())
						mFollowBL.setText("已关注");
					else
						mFollowBL.setText("关注书单");
						
					// A notice returned with the detail is broadcast through UIHelper.
					if(msg.obj != null){
						//发送通知广播
						UIHelper.sendBroadCast(BooklistDetail.this, (Notice)msg.obj);
					}
				}
				else if(msg.what == 0){
					//显示提示
					UIHelper.ToastMessage(BooklistDetail.this, R.string.msg_load_is_null);
				}
				else{
					//有异常--弹出错误消息
					((AppException)msg.obj).makeToast(BooklistDetail.this);
				}
			}
		};
		loadBooklistDetail(cur_booklist_id,mHandler,true);

		// Handles item-page responses with the same replace/append/dedup rules as the search
		// handler, but with a fixed page size of 20 and paging state kept in curLvDataState.
		mMyBooklistItemHandler = new Handler() {
			public void handleMessage(Message msg) {
				headButtonSwitch(DATA_LOAD_COMPLETE,2);
				//数据处理
				if(msg.what >= 0){
					List<MyBooklistItem> list = (ArrayList<MyBooklistItem>)msg.obj;
					
					switch (msg.arg1) {
					case 1:
					case 2:
						lvSumData=msg.what;
						
						lvMyBooklistItemData.clear();//先清除原有数据
						lvMyBooklistItemData.addAll(list);
						break;
					case 3:
						// Appending skips items whose id is already shown, so overlapping pages
						// (e.g. after a deletion shifted the server's paging) don't duplicate
						// rows.
						lvSumData+=msg.what;
						if(lvMyBooklistItemData.size() > 0){
							for(MyBooklistItem my_booklist_item1 : list){
								boolean b = false;
								for(MyBooklistItem my_booklist_item2 : lvMyBooklistItemData){
									if(my_booklist_item1.id == my_booklist_item2.id){
										b = true;
										break;
									}
								}
								if(!b) lvMyBooklistItemData.add(my_booklist_item1);
							}
						}
						else
							lvMyBooklistItemData.addAll(list);
						break;
					}
					
					// E.g. a page of 7 items marks the list complete (state 3), while a page of
					// exactly 20 leaves state 1 so the next scroll to the end loads more.
					if(msg.what < 20){//数据已经全部加载
						curLvDataState = 3;
						lvMyBooklistItemAdapter.notifyDataSetChanged();
						lvMyBooklistItem_foot_more.setText(R.string.load_full);
					}
					else if(msg.what == 20){//数据未加载完
						curLvDataState = 1;
						lvMyBooklistItemAdapter.notifyDataSetChanged();
						lvMyBooklistItem_foot_more.setText(R.string.load_more);
					}
				}
				else if(msg.what == -1){
					//有异常--弹出错误消息
					curLvDataState = 1;
					lvMyBooklistItem_foot_more.setText(R.string.load_more);
					((AppException)msg.obj).makeToast(BooklistDetail.this);
				}
				
				// An empty list overrides every state above with state 4 and the empty label.
				if(lvMyBooklistItemData.size()==0){
					curLvDataState = 4;
					lvMyBooklistItem_foot_more.setText(R.string.load_empty);
				}
				lvMyBooklistItem_foot_progress.setVisibility(View.GONE);
				
				// Only refreshes (action 2) end the pull-to-refresh animation, stamped with the
				// current time.
				if(msg.arg1==2)
				{
					mLvMyBooklistItem.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
				}
			}
		};
		// The first load uses action 1, so it is not a forced refresh, and it replaces the list.
		loadLvMyBooklistItemData(cur_booklist_id, curCatalog, 0, mMyBooklistItemHandler, 1);
	}
	
	/**
	 * Fetches page 0 of the list; msg.what is 1 for a list with a positive id, 0 for a null result
	 * or an id of 0 or less, and -1 on an exception, with the notice or the exception in obj.
	 */
	private void loadBooklistDetail(final int booklist_id,final Handler handler,final boolean isRefresh){
		headButtonSwitch(DATA_LOAD_ING,1);
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					my_booklist_detail = ((AppContext) getApplication()).getBooklistDetail(booklist_id, 0, isRefresh);
					msg.what = (my_booklist_detail!=null && my_booklist_detail.getId() >0)?1:0;
					msg.obj = (my_booklist_detail != null)?my_booklist_detail.getNotice():null;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private void showIMM(boolean show_im) {
		showOrHideIMM(show_im);
	}
	
	/**
	 * Shows or hides the soft keyboard for the footer comment editor.
	 */
	private void showOrHideIMM(boolean show_im) {
		if (!show_im) {
			imm.hideSoftInputFromWindow(mFootEditer.getWindowToken(), 0);
		} else {
			imm.showSoftInput(mFootEditer, 0);
		}
	}
	
	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The share uses the cached image of the first item if its file exists under
			// getFilesDir; otherwise it shares without an image. The loop always stops after the
			// first item. Before the detail has loaded there is nothing to share.
			if(my_booklist_detail == null) return;
			// The title and link are built from the loaded detail's title and id.
			String share_title = "悦读园 好书推荐："+my_booklist_detail.getTitle()+"（分享自 @悦读园）";
			String share_url = "http://booklists.example/booklist/show/"+my_booklist_detail.getId()+".html";
			if(lvMyBooklistItemData.size()>0){
				// Iterates the most recently fetched page, not the displayed list, and stops after
				// its first element.
				for(MyBooklistItem my_booklist_item : my_booklistitem_list){
					String share_img_url = my_booklist_item.book_image_url;
					String filename = FileUtils.getFileName(share_img_url);
					// The image is looked up by the file name taken from the cover URL, inside the
					// app's files directory.
					String filepath = v.getContext().getFilesDir() + File.separator + filename;
					if(FileUtils.checkFilePathExists(filepath)){
						//分享包含图片
						UIHelper.showShareDialog(BooklistDetail.this,share_title,share_url,filepath);
					}else{
						//分享不含图片
						UIHelper.showShareDialog(BooklistDetail.this,share_title,share_url,null);
					}
					break;
				}
			}else{
				UIHelper.showShareDialog(BooklistDetail.this,share_title,share_url,null);
			}		
		}
	};
	private View.OnClickListener followClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Nothing happens until a list id is known and the detail has loaded.
			if(cur_booklist_id==0 || my_booklist_detail == null) return;
			final AppContext ac = (AppContext)getApplication();
			final int uid = ac.getLoginUid();
			// For the owner the button acts as back and closes the screen.
			if(my_booklist_detail.getUserId() == uid)
				((BooklistDetail)v.getContext()).finish();
			else{
				mProgress = ProgressDialog.show(v.getContext(), null, "关注中···",true,true);
				final Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if(mProgress != null)
							mProgress.dismiss();
						if (msg.what == 1) {
							MyResult res = (MyResult) msg.obj;
							if (res.OK()) {
								// The local follow status and button label flip only after the
								// server reports OK; the updated detail is then saved under its
								// cache key so later cached loads show the new status.
								if(my_booklist_detail.getFollowStatus()){
									my_booklist_detail.setFollowStatus(false);
									mFollowBL.setText("关注书单");
								}
								else{
									my_booklist_detail.setFollowStatus(true);
									mFollowBL.setText("已关注");
								}
								ac.saveObject(my_booklist_detail, my_booklist_detail.getCacheKey());
							}
							//提示信息
							UIHelper.ToastMessage(BooklistDetail.this, res.getErrorMessage());
						} else {
							((AppException) msg.obj).makeToast(BooklistDetail.this);
						}
					}
				};
				new Thread() {
					public void run() {
						Message msg = new Message();
						MyResult res;
						try {
							// Whether to follow or unfollow is decided from the status when the
							// thread runs.
							if(my_booklist_detail.getFollowStatus())
								res = ac.unfollowBooklist(uid, cur_booklist_id);
							else
								res = ac.followBooklist(uid, cur_booklist_id);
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
	private View.OnClickListener editbooklistClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the list editor with the list id and the title currently shown.
			UIHelper.showBooklistEdit(BooklistDetail.this,cur_booklist_id,content.getText().toString());	
		}
	};
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Reloads both the header and page 0 of the items, each forced.
			loadBooklistDetail(cur_booklist_id,mHandler,true);
			loadLvMyBooklistItemData(cur_booklist_id,curCatalog,0,mMyBooklistItemHandler,2);
		}
	};
	private View.OnClickListener faceClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag is the MyBooklistDetail set in the detail handler, so this works only after
			// a successful load.
			MyBooklistDetail my_bl_detail = (MyBooklistDetail)v.getTag();
			UIHelper.showUserCenter(v.getContext(),my_bl_detail.getUserId(),my_bl_detail.getUserName());
		}
	};
	private View.OnClickListener commentpubClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Publishing needs an item chosen through startPubComment first.
			if(cur_booklistitem_id==0) return;
			
			String comment_content = mFootEditer.getText().toString();
			if(StringUtils.isEmpty(comment_content)){
				UIHelper.ToastMessage(v.getContext(), "请输入评论内容");
				return;
			}
			final AppContext ac = (AppContext)getApplication();
			mProgress = ProgressDialog.show(v.getContext(), null, "发布中···",true,true);
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if(mProgress != null)
						mProgress.dismiss();
					// On OK the footer returns to its buttons and the editor is cleared. The item
					// list reloads after any server reply, OK or not.
					if (msg.what == 1 && msg.obj != null) {
						MyResult res = (MyResult) msg.obj;
						UIHelper.ToastMessage(BooklistDetail.this, res.getErrorMessage());
						if(res.OK()){
							mFootViewSwitcher.setDisplayedChild(0);
							mFootEditer.clearFocus();
							mFootEditer.setText("");
							mFootEditer.setVisibility(View.GONE);
							imm.hideSoftInputFromWindow(mFootEditer.getWindowToken(), 0);
						}
						//数据发表成功和失败都刷新评论列表
						loadLvMyBooklistItemData(cur_booklist_id,curCatalog,0,mMyBooklistItemHandler,2);
					}else{
						((AppException) msg.obj).makeToast(BooklistDetail.this);
					}
				}
			};
			new Thread() {
				public void run() {
					Message msg = new Message();
					MyResult res = new MyResult();
					try {
						res = ac.pubComment(cur_login_uid, cur_booklistitem_id, comment_content, 1);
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
	
	/**
	 * Records which item the next comment belongs to. The editor is opened only if the buttons are
	 * showing; when it is already open, only the target item changes.
	 */
	public void startPubComment(int booklistitem_id) {
		cur_booklistitem_id = booklistitem_id;
		if(mFootViewSwitcher.getDisplayedChild()==0){
			//显示切换到输入框
			mFootViewSwitcher.showNext();
			mFootEditer.setVisibility(View.VISIBLE);
			mFootEditer.requestFocus();
			mFootEditer.requestFocusFromTouch();
			imm.showSoftInput(mFootEditer, 0);
		}
	}
	
	/**
	 * Deletes a comment through AppContext.delComment with the given uid, rid and item id, then,
	 * like publishing, closes the editor on OK and reloads the item list after any server reply.
	 */
	public void removeComment(final int uid,final int rid,final int booklistitem_id){
		final AppContext ac = (AppContext)getApplication();
		mProgress = ProgressDialog.show(this, null, "移除中···",true,true);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if(mProgress != null)
					mProgress.dismiss();
				if (msg.what == 1 && msg.obj != null) {
					MyResult res = (MyResult) msg.obj;
					UIHelper.ToastMessage(BooklistDetail.this, res.getErrorMessage());
					if(res.OK()){
						mFootViewSwitcher.setDisplayedChild(0);
						mFootEditer.clearFocus();
						mFootEditer.setText("");
						mFootEditer.setVisibility(View.GONE);
						imm.hideSoftInputFromWindow(mFootEditer.getWindowToken(), 0);
					}
					//成功和失败都刷新评论列表
					loadLvMyBooklistItemData(cur_booklist_id,curCatalog,0,mMyBooklistItemHandler,2);
				}else{
					((AppException) msg.obj).makeToast(BooklistDetail.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				MyResult res = new MyResult();
				try {
					res = ac.delComment(uid, rid, booklistitem_id);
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
	 * Adds the item's book to the logged-in user's favourites and only reports the result; the
	 * list isn't reloaded. A null item returns before any dialog appears.
	 */
	public void favoriteBook(final MyBooklistItem my_booklist_item) {
		if(my_booklist_item == null) return;
		
		mProgress = ProgressDialog.show(this, null, "收藏中···",true,true);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if(mProgress != null)
					mProgress.dismiss();
				if (msg.what == 1 && msg.obj != null) {
					MyResult res = (MyResult) msg.obj;
					//提示信息
					UIHelper.ToastMessage(BooklistDetail.this, res.getErrorMessage());
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(BooklistDetail.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				MyResult res;
				try {
					AppContext ac = (AppContext) getApplication();
					int uid = ac.getLoginUid();
					res = ac.addFavorite(uid, my_booklist_item.book_id);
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
	 * Votes for the item for the logged-in user and reloads the item list only when the server
	 * reports OK, so updated counts appear.
	 */
	public void voteBook(final MyBooklistItem my_booklist_item) {
		mProgress = ProgressDialog.show(this, null, "加载中···",true,true);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if(mProgress != null)
					mProgress.dismiss();
				if (msg.what == 1 && msg.obj != null) {
					MyResult res = (MyResult) msg.obj;
					//提示信息
					UIHelper.ToastMessage(BooklistDetail.this, res.getErrorMessage());
					if (res.OK()) {
						loadLvMyBooklistItemData(cur_booklist_id,curCatalog,0,mMyBooklistItemHandler,2);
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(BooklistDetail.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				MyResult res;
				try {
					AppContext ac = (AppContext) getApplication();
					int uid = ac.getLoginUid();
					// Sends the item id, this list's id, the book id and the item owner's id along
					// with the voter's uid.
					res = ac.addVote(uid, my_booklist_item.id, cur_booklist_id,my_booklist_item.book_id,my_booklist_item.user_id);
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
