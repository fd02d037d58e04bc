/*
 * Shows a paged list of new books with pull-to-refresh and load-more-on-scroll. Each load runs on
 * a background thread that calls AppContext.getNewBook and posts the result to mNewBookHandler.
 * The handler merges the books into lvNewBookData, updates the footer text and stores a load state
 * in the list view's tag: 1 can load more, 2 loading, 3 all loaded, 4 empty. Message arg1 carries
 * the action that started the load: 1 initial, 2 pull refresh, 3 scroll, and 4 is also accepted.
 */
package com.lanvimex.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.adapter.ListViewBookshelfAdapter;
import com.lanvimex.app.bean.Bookshelf;
import com.lanvimex.app.bean.BookshelfList;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewBook  extends BaseActivity {

	// 数据加载状态的常量
	private static final int DATA_LOAD_ING = 0x001;
	private static final int DATA_LOAD_COMPLETE = 0x002;

	// head
	private ProgressBar mProgressbar;// head控制
	private ImageView mBack;

	// 新书的listview数据处理
	private View lvNewBook_footer;
	private TextView lvNewBook_foot_more;
	private ProgressBar lvNewBook_foot_progress;
	/**
	 * Running total of items received, used to work out the next page; with PAGE_SIZE 20, two full
	 * pages give 40 and so pageIndex 40/20 = 2.
	 */
	private int lvNewBookSumData;

	private PullToRefreshListView mLvNewBook;// listview控制

	private ListViewBookshelfAdapter lvNewBookAdapter;

	private List<Bookshelf> lvNewBookData = new ArrayList<Bookshelf>();


	private Handler mNewBookHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_book);

		initView();
		// initData must come after initView, because its first load shows mProgressbar and its
		// handler writes to the footer views created there.
		initData();
	}


	/**
	 * Shows or hides the header spinner; any other value leaves it unchanged.
	 */
	private void headButtonSwitch(int what) {
		switch (what) {
		case DATA_LOAD_ING:
			mProgressbar.setVisibility(View.VISIBLE);

			break;
		case DATA_LOAD_COMPLETE:
			mProgressbar.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {

		mBack = (ImageView) this.findViewById(R.id.new_book_back);
		mProgressbar = (ProgressBar) this.findViewById(R.id.new_book_head_progress);

		mBack.setOnClickListener(UIHelper.finish(this));

		lvNewBookAdapter = new ListViewBookshelfAdapter(this, lvNewBookData,
				R.layout.bookshelf_listitem);
		lvNewBook_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvNewBook_foot_more = (TextView) lvNewBook_footer.findViewById(R.id.listview_foot_more);
		lvNewBook_foot_progress = (ProgressBar) lvNewBook_footer.findViewById(R.id.listview_foot_progress);
		mLvNewBook = (PullToRefreshListView) this.findViewById(R.id.frame_listview_new_book);
		mLvNewBook.addFooterView(lvNewBook_footer);// 添加底部视图 必须在setAdapter前
		mLvNewBook.setAdapter(lvNewBookAdapter);
		mLvNewBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 and the footer row are not book rows, so clicks on them are ignored.
				if (position == 0 || view == lvNewBook_footer) {
					return;
				}
				
				Bookshelf bookshelf = null;
				
				// The row's Bookshelf is kept as a tag, either on the row itself when it is a
				// TextView or on its title TextView.
				if (view instanceof TextView) {
					bookshelf = (Bookshelf) view.getTag();
				} else {
					TextView tv = (TextView) view.findViewById(R.id.bookshelf_listitem_title);
					bookshelf = (Bookshelf) tv.getTag();
				}
			}
		});
		
		mLvNewBook.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 数据为空--不用继续下面代码了
				mLvNewBook.onScrollStateChanged(view, scrollState);
				// The event is forwarded to PullToRefreshListView before the empty check, so its
				// own scroll handling still runs when there is no data.
				if (lvNewBookData.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(lvNewBook_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					// Any failure while locating the footer counts as not being at the end.
					scrollEnd = false;
				}

				// 状态 1: 可加载更多, 2: 加载中
				int lvDataState = StringUtils.toInt(mLvNewBook.getTag());
				// A load starts only in state 1, and switching to 2 at once stops further scroll
				// events from sending duplicate requests.
				if (scrollEnd && lvDataState == 1) {
					mLvNewBook.setTag(2);
					lvNewBook_foot_more.setText(R.string.load_ing);
					lvNewBook_foot_progress.setVisibility(View.VISIBLE);
					int pageIndex = lvNewBookSumData / AppContext.PAGE_SIZE;
					// 3: 滚动加载
					loadLvNewBookData(1, pageIndex, mNewBookHandler, 3);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mLvNewBook.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
			// A pull refresh reloads page 0 with action 2, which replaces the whole list.
			mLvNewBook.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// 2: 下拉刷新
					loadLvNewBookData(1, 0, mNewBookHandler, 2);
				}
			});

	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		mNewBookHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The spinner is hidden for every result, whether it succeeded or failed.
				headButtonSwitch(DATA_LOAD_COMPLETE);
				if (msg.what >= 0) {
					// listview数据处理
					BookshelfList list = (BookshelfList) msg.obj;
					switch (msg.arg1) {
					case 1:
					case 2:
					case 4:
						// These actions replace the list and reset the running count to this
						// page's size.
						lvNewBookSumData = msg.what;
						lvNewBookData.clear();// 先清除原有数据
						lvNewBookData.addAll(list.getBookshelfList());
						break;
					case 3:
						// A scroll load appends only books whose id is not already in the list, so
						// overlapping pages do not show duplicates.
						lvNewBookSumData += msg.what;
						if (lvNewBookData.size() > 0) {
							for (Bookshelf bookshelf : list.getBookshelfList()) {
								boolean b = false;
								for (Bookshelf tmp : lvNewBookData) {
									if (bookshelf.getId() == tmp.getId()) {
										b = true;
										break;
									}
								}
								if (!b) lvNewBookData.add(bookshelf);
							}
						} else {
							lvNewBookData.addAll(list.getBookshelfList());
						}
						break;
					}

					// 状态 1: 可加载更多, 3: 已全部加载, 4: 无数据
					if (msg.what < AppContext.PAGE_SIZE) {
						// A page shorter than PAGE_SIZE means there are no more pages; a full page
						// leaves loading more enabled.
						mLvNewBook.setTag(3);
						lvNewBookAdapter.notifyDataSetChanged();
						lvNewBook_foot_more.setText(R.string.load_full);
					} else if (msg.what == AppContext.PAGE_SIZE) {
						mLvNewBook.setTag(1);
						lvNewBookAdapter.notifyDataSetChanged();
						lvNewBook_foot_more.setText(R.string.load_more);
					}
				}
				else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					mLvNewBook.setTag(1);
					// After an error the state goes back to 1, so the next scroll to the end tries
					// again.
					lvNewBook_foot_more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(NewBook.this);
				}
				// An empty list overrides the earlier state with 4, whatever the load outcome was.
				if (lvNewBookData.size() == 0) {
					mLvNewBook.setTag(4);
					lvNewBook_foot_more.setText(R.string.load_empty);
				}
				lvNewBook_foot_progress.setVisibility(View.GONE);
				// Both refresh actions close the refresh header and jump to the top, and action 2
				// also sets an updated-time label.
				if (msg.arg1 == 2) {
					mLvNewBook.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
					mLvNewBook.setSelection(0);
				}else if (msg.arg1 == 4) {
					mLvNewBook.onRefreshComplete();
					mLvNewBook.setSelection(0);
				}
			}
		};
		// 1: 初始加载
		this.loadLvNewBookData(1, 0, mNewBookHandler, 1);
	}

	private void loadLvNewBookData(final int catalog, final int pageIndex,
			final Handler handler, final int action) {
		headButtonSwitch(DATA_LOAD_ING);
		// The network call runs off the UI thread; only the Handler, which runs on the UI thread,
		// touches views.
		new Thread() {
			public void run() {
				Message msg = new Message();
				// Pull refresh and scroll loads pass isRefresh as true, while the initial load
				// passes false.
				boolean isRefresh = false;
				if (action == 2
						|| action == 3)
					isRefresh = true;
				try {
					AppContext ac = (AppContext) NewBook.this.getApplication();
					BookshelfList list = ac.getNewBook(catalog, pageIndex, isRefresh);
					// what carries the page's item count, or -1 on failure, and arg1 tells the
					// handler how to merge the result.
					msg.what = list.getPageSize();
					msg.obj = list;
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

	
}
