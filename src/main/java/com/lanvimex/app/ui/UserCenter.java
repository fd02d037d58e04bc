/*
 * Shows one user's profile screen: a head bar whose title opens a profile dialog, two tabbed
 * pull-to-refresh lists (activity entries and bookshelves), and a foot bar for friends, booklists
 * and follow/unfollow. onCreate reads the viewed user's id and the logged-in id, initView wires
 * the views, and initData creates three Handlers and starts background threads that fetch the
 * user, the first activity page and the first bookshelf page. Each loader thread posts a Message
 * whose what holds a count (or -1 on failure) and whose arg1 holds the action code: 1 initial, 2
 * refresh, 3 load more, 4 tab switch. The Handler then applies that result, on the UI thread, to
 * the shared list, its running total, its footer state and the footer text.
 */
package com.lanvimex.app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.adapter.ListViewBookshelfAdapter;
import com.lanvimex.app.adapter.ListViewRecentTrendsAdapter;
import com.lanvimex.app.bean.Behavior;
import com.lanvimex.app.bean.BehaviorList;
import com.lanvimex.app.bean.Bookshelf;
import com.lanvimex.app.bean.BookshelfList;
import com.lanvimex.app.bean.MyResult;
import com.lanvimex.app.bean.User;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.widget.PullToRefreshListView;
import com.lanvimex.app.widget.UserInfoDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserCenter extends BaseActivity {

	/**
	 * Arguments for headButtonSwitch: loading shows the head spinner and hides the refresh button,
	 * and complete does the reverse.
	 */
	private static final int DATA_LOAD_ING = 0x001;
	private static final int DATA_LOAD_COMPLETE = 0x002;

	private ImageView mBack;
	private ImageView mRefresh;
	private TextView mHeadTitle;
	private ProgressBar mProgressbar;

	/** foot bar */
	private RadioButton mRelation;
	private RadioButton mMessage;
	private RadioButton mAtme;

	/** body */
	private Button mTabActive;
	private Button mTabFavorite;
	private PullToRefreshListView lvActive;
	private View lvActive_footer;
	private TextView lvActive_foot_more;
	private ProgressBar lvActive_foot_progress;
	private List<Behavior> lvActiveData = new ArrayList<Behavior>();
	private ListViewRecentTrendsAdapter lvActiveAdapter;
	/**
	 * Running total of activity entries received, summed from msg.what; dividing it by _pageSize
	 * gives the next page index, e.g. 20 / 10 = 2.
	 */
	private int lvActiveSumData;
	/**
	 * Footer state of the activity list: 1 means more pages may exist, 3 means the last page was
	 * short, 4 means the list is empty; only 1 lets scrolling to the footer start a load.
	 */
	private int curLvActiveDataState;

	private PullToRefreshListView lvBookshelf;
	private View lvBookshelf_footer;
	private TextView lvBookshelf_foot_more;
	private ProgressBar lvBookshelf_foot_progress;
	private List<Bookshelf> lvBookshelfData = new ArrayList<Bookshelf>();
	private ListViewBookshelfAdapter lvBookshelfAdapter;

	/**
	 * Footer state of the bookshelf list, with the same codes as curLvActiveDataState.
	 */
	private int curLvBookshelfDataState;
	/**
	 * Running total of bookshelf entries received, used the same way as lvActiveSumData to pick
	 * the next page.
	 */
	private int lvBookshelfSumData;

	private UserInfoDialog mUserinfoDialog;
	private ImageView mUserface;
	private TextView mUsername;
	private TextView mFrom;
	private TextView mSignature;
	private TextView mJointime;
	private TextView mUBL;
	private TextView mFBL;
	private TextView mCBL;
	private TextView mPBL;
	private TextView mFavorites;
	private TextView mFriends;
	private TextView mFollowers;
	private TextView mVoteCnt;
	private TextView mBeVotedCnt;
	private TextView mLatestonline;

	private AppContext appContext;
	private int _uid;// 当前登陆用户Id
	private int _hisuid;// 查看的用户Id
	private String _hisname;
	/**
	 * Name shown in the head title; it starts from the "his_name" extra and is replaced by the
	 * nickname once user info arrives.
	 */
	private String _username;
	private User mUser;
	/**
	 * A page returning exactly this many items marks that more may follow; fewer marks the end of
	 * the list.
	 */
	private int _pageSize = 10;
	private int relationAction;
	/**
	 * Spinner shown while a follow or unfollow request runs; the request's result handler
	 * dismisses it.
	 */
	private ProgressDialog mMyProgress;

	/**
	 * These Handlers are built in initData on the UI thread, so their handleMessage runs there and
	 * may update views posted from worker threads.
	 */
	private Handler mUserHandler;
	private Handler mActiveHandler;
	private Handler lvBookshelfHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_center);
		this.appContext = (AppContext) getApplication();
		// initView must run before initData, because the handlers and loaders use the views and
		// the _hisuid read there.
		this.initView();
		initData();
	}

	private void initView() {
		// Falls back to 0 when the intent carries no "his_id" extra.
		_hisuid = getIntent().getIntExtra("his_id", 0);
		_hisname = getIntent().getStringExtra("his_name");
		// _username and _hisname both read the same "his_name" extra.
		_username = getIntent().getStringExtra("his_name");
		_uid = appContext.getLoginUid();

		/** head title */
		mBack = (ImageView) this.findViewById(R.id.user_center_back);
		mRefresh = (ImageView) this.findViewById(R.id.user_center_refresh);
		mHeadTitle = (TextView) this
				.findViewById(R.id.user_center_head_title);
		mProgressbar = (ProgressBar) this
				.findViewById(R.id.user_center_head_progress);

		/** foot bar */
		mRelation = (RadioButton) this
				.findViewById(R.id.user_center_footbar_relation);
		mMessage = (RadioButton) this
				.findViewById(R.id.user_center_footbar_message);
		mAtme = (RadioButton) this.findViewById(R.id.user_center_footbar_atme);
		// On one's own profile the follow button is hidden and the foot bar labels switch to the
		// "my" wording.
		if (_uid == _hisuid) {
			mRelation.setVisibility(View.GONE);
			mMessage.setText("我的好友");
			mAtme.setText("我的书单");
		}

		// A view keeps only its last click listener, so atmeClickListener, set further down, is
		// the one mAtme ends up with.
		mAtme.setOnClickListener(this.relationClickListener);

		/** body */
		// tab button
		mTabActive = (Button) this.findViewById(R.id.user_center_btn_active);
		mTabFavorite = (Button) this.findViewById(R.id.user_center_btn_blog);
		if (_uid == _hisuid) {
			mTabActive.setText("我的动态");
			mTabFavorite.setText("我的收藏");
		}

		// userinfoDialog
		mUserinfoDialog = new UserInfoDialog(this);
		mUserface = (ImageView) mUserinfoDialog
				.findViewById(R.id.user_center_userface);
		mUsername = (TextView) mUserinfoDialog
				.findViewById(R.id.user_center_username);
		mFrom = (TextView) mUserinfoDialog.findViewById(R.id.user_center_from);
		mSignature = (TextView) mUserinfoDialog
				.findViewById(R.id.user_center_signature);
		mJointime = (TextView) mUserinfoDialog
				.findViewById(R.id.user_center_jointime);
		mUBL = (TextView) mUserinfoDialog
				.findViewById(R.id.user_center_booklist);
        if(_uid == _hisuid){
            mUBL.setText("我的书单");
        }
		mFBL = (TextView) mUserinfoDialog.findViewById(R.id.user_center_fbl);
		mCBL = (TextView) mUserinfoDialog.findViewById(R.id.user_center_cbl);
		mPBL = (TextView) mUserinfoDialog.findViewById(R.id.user_center_pbl);
		mFavorites = (TextView) mUserinfoDialog
				.findViewById(R.id.user_center_favorites);
		mFriends = (TextView) mUserinfoDialog
				.findViewById(R.id.user_center_friends);
		mFollowers = (TextView) mUserinfoDialog
				.findViewById(R.id.user_center_followers);
		mVoteCnt = (TextView) mUserinfoDialog
				.findViewById(R.id.user_center_votecount);
		mBeVotedCnt = (TextView) mUserinfoDialog
				.findViewById(R.id.user_center_bevotedcount);
		mLatestonline = (TextView) mUserinfoDialog
				.findViewById(R.id.user_center_latestonline);

		mHeadTitle.setText(_username + " ▼");
		// A disabled tab marks the selected one; the activity list is the starting tab and
		// tabBtnClick moves the disabled state.
		mTabActive.setEnabled(false);

		mTabActive.setOnClickListener(tabBtnClick(mTabActive));
		mTabFavorite.setOnClickListener(tabBtnClick(mTabFavorite));
		mBack.setOnClickListener(UIHelper.finish(this));
		mRefresh.setOnClickListener(refreshClickListener);
		mHeadTitle.setOnClickListener(headTitleClickListener);
		mMessage.setOnClickListener(messageClickListener);
		mAtme.setOnClickListener(atmeClickListener);
		// Cancelling the dialog by back or outside touch skips headTitleClickListener, so this
		// listener resets the arrow to ▼.
		mUserinfoDialog.setOnCancelListener(dialogCancelListener);

		initLvActive();// init active listview
		initLvBookshelf();// init bookshelf listview
	}

	/**
	 * init active listview
	 */
	private void initLvActive() {
		// The footer is inflated with no parent and later added to the list, where it shows
		// "more", "loading", "full", "error" or "empty" text.
		lvActive_footer = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		lvActive_foot_more = (TextView) lvActive_footer
				.findViewById(R.id.listview_foot_more);
		lvActive_foot_progress = (ProgressBar) lvActive_footer
				.findViewById(R.id.listview_foot_progress);
		lvActiveAdapter = new ListViewRecentTrendsAdapter(this, lvActiveData,
				R.layout.recent_trends_listitem, false);
		lvActive = (PullToRefreshListView) this
				.findViewById(R.id.user_center_activelist);
		lvActive.addFooterView(lvActive_footer);// 添加底部视图 必须在setAdapter前
		lvActive.setAdapter(lvActiveAdapter);
		// Position 0 is the pull-to-refresh header row, so only rows from 1 on and not the footer
		// reach the tag lookup.
		lvActive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击头部、底部栏无效
				if (position == 0 || view == lvActive_footer)
					return;

				Behavior behavior = null;
				// The Behavior is kept as the tag of the row's content TextView, or of the row
				// itself when the row is a bare TextView.
				if (view instanceof TextView) {
					behavior = (Behavior) view.getTag();
				} else {
					TextView tv = (TextView) view
							.findViewById(R.id.recent_trends_listitem_content);
					behavior = (Behavior) tv.getTag();
				}
				if (behavior == null)
					return;
			}
		});
		lvActive.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded first so the PullToRefreshListView keeps its own pull tracking even
				// when the rest of this method returns early.
				lvActive.onScrollStateChanged(view, scrollState);

				// 如果未有数据则屏蔽滚动事件
				if (lvActiveData.size() == 0)
					return;

				// 如果是自动加载,可以在这里放置异步加载数据的代码
				boolean scrollEnd = false;
				// getPositionForView can throw when the footer isn't attached; that case simply
				// counts as not being at the end.
				try {
					if (view.getPositionForView(lvActive_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}

				// Loads the next page only when the footer is the last visible row and the state
				// is 1, so a full, empty or fresh list never pages.
				if (scrollEnd && curLvActiveDataState == 1) {
					lvActive.setTag(2);
					lvActive_foot_more.setText(R.string.load_ing);
					lvActive_foot_progress.setVisibility(View.VISIBLE);
					// 当前pageIndex
					int pageIndex = lvActiveSumData / _pageSize;
					// Action 3 appends the new page; with 20 entries loaded this asks for page 2,
					// the third page, since refresh asks for page 0.
					loadLvActiveData(_hisuid, mActiveHandler, pageIndex, 3);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvActive.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		lvActive.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pulling down reloads page 0 with action 2, which replaces the list and closes
				// the refresh header when the result arrives.
				loadLvActiveData(_hisuid, mActiveHandler, 0, 2);
			}
		});
	}

	/**
	 * init bookshelf listview
	 */
	private void initLvBookshelf() {
		// The adapter wraps lvBookshelfData directly, so changing that list and calling
		// notifyDataSetChanged is enough to redraw it.
		lvBookshelfAdapter = new ListViewBookshelfAdapter(this, lvBookshelfData,
				R.layout.bookshelf_listitem);
		lvBookshelf_footer = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lvBookshelf_foot_more = (TextView) lvBookshelf_footer
				.findViewById(R.id.listview_foot_more);
		lvBookshelf_foot_progress = (ProgressBar) lvBookshelf_footer
				.findViewById(R.id.listview_foot_progress);

		lvBookshelf = (PullToRefreshListView) this
				.findViewById(R.id.user_center_favoritelist);
		// The footer has to be added before setAdapter, as the existing note says, or the list
		// will not show it.
		lvBookshelf.addFooterView(lvBookshelf_footer);// 添加底部视图 必须在setAdapter前
		lvBookshelf.setAdapter(lvBookshelfAdapter);
		// Clicks on the header row or the footer are ignored; the Bookshelf is read from the tag
		// of the row's title TextView.
		lvBookshelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击头部、底部栏无效
				if (position == 0 || view == lvBookshelf_footer)
					return;

				Bookshelf bookshelf = null;
				if (view instanceof TextView) {
					bookshelf = (Bookshelf) view.getTag();
				} else {
					TextView tv = (TextView) view
							.findViewById(R.id.bookshelf_listitem_title);
					bookshelf = (Bookshelf) tv.getTag();
				}
				if (bookshelf == null)
					return;
			}
		});
		lvBookshelf.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Passed on to the pull-to-refresh list before the empty-data check, so pulling
				// still works while nothing has loaded yet.
				lvBookshelf.onScrollStateChanged(view, scrollState);

				// 如果未有数据则屏蔽滚动事件
				if (lvBookshelfData.isEmpty())
					return;

				// 如果是自动加载,可以在这里放置异步加载数据的代码
				boolean scrollEnd = false;
				// A failure to locate the footer is treated as not scrolled to the end.
				try {
					if (view.getPositionForView(lvBookshelf_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}

				// Only state 1 starts a load; the page index is the running total divided by
				// _pageSize.
				if (scrollEnd && curLvBookshelfDataState == 1) {
					lvBookshelf.setTag(2);
					lvBookshelf_foot_more.setText(R.string.load_ing);
					lvBookshelf_foot_progress.setVisibility(View.VISIBLE);
					// 当前pageIndex
					int pageIndex = lvBookshelfSumData / _pageSize;
					// Same paging as the activity list.
					loadLvBookshelfData(_hisuid, pageIndex,
							lvBookshelfHandler, 3);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvBookshelf.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		lvBookshelf
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Pull-to-refresh reloads the first bookshelf page with action 2,
						// replacing the list.
						loadLvBookshelfData(_hisuid, 0, lvBookshelfHandler, 2);
					}
				});
	}

	/**
	 * initalize
	 * 
	 */
	private void initData() {
		// handleMessage ignores the message itself and reads mUser, which the loader thread sets;
		// when fetching failed on the first load mUser stays null and nothing is filled in.
		mUserHandler = new Handler() {
			public void handleMessage(Message msg) {
				headButtonSwitch(DATA_LOAD_COMPLETE);
				if (mUser != null) {
					_username = mUser.getNickName();
					mHeadTitle.setText(_username + " ▼");

					mUsername.setText(mUser.getNickName());
					mFrom.setText(mUser.getLocation());
					mSignature.setText(mUser.getSummary());
					// friendly_time turns the raw join time into display text; the same is done
					// for the last login time below.
					mJointime.setText(StringUtils.friendly_time(mUser
							.getJointime()));
					mFBL.setText(String.valueOf(mUser.getFBLCount()));
					mCBL.setText(String.valueOf(mUser.getCBLCount()));
					mPBL.setText(String.valueOf(mUser.getPBLCount()));
					mFavorites.setText(String.valueOf(mUser.getFavoriteCount()));
					mFriends.setText(String.valueOf(mUser.getFriendCount()));
					mFollowers.setText(String.valueOf(mUser
							.getFollowerCount()));
					mVoteCnt.setText(String.valueOf(mUser.getVoteUpCount()));
					mBeVotedCnt.setText(String.valueOf(mUser.getBeVotedCount()));
					mLatestonline.setText(StringUtils.friendly_time(mUser
							.getLastLoginTime()));

					// Follow status picks relation 2 (following) or 3 (not following);
					// loadUserRelation then sets the foot-bar button and attaches its click
					// listener.
					if (mUser.getFollowStatus())
						mUser.setRelation(2);
					else
						mUser.setRelation(3);
					loadUserRelation(mUser.getRelation());
					// 显示用户头像
					UIHelper.showUserFace(mUserface, mUser.getUserAvatar());
				}
			}
		};
		// Action 1 marks the first load of the user's profile.
		this.loadLvUserData(this._hisuid, mUserHandler, 1);

		// Every result first calls headButtonSwitch(DATA_LOAD_COMPLETE), so when three loads run
		// at once the refresh button comes back as soon as any one of them answers.
		mActiveHandler = new Handler() {
			public void handleMessage(Message msg) {
				headButtonSwitch(DATA_LOAD_COMPLETE);
				lvActiveHandleMessage(msg);
			}
		};
		// The handler is assigned before this first load so the worker thread has a target to post
		// to.
		loadLvActiveData(_hisuid, mActiveHandler, 0, 1);

		lvBookshelfHandler = new Handler() {
			public void handleMessage(Message msg) {
				headButtonSwitch(DATA_LOAD_COMPLETE);
				lvBookshelfHandleMessage(msg);
			}
		};
		// Initial bookshelf load, page 0, action 1; it runs alongside the user and activity loads.
		loadLvBookshelfData(_hisuid, 0, lvBookshelfHandler, 1);
	}

	/**
	 * Load user info (in new thread)
	 * 
	 * @param uid
	 *            用户Id
	 * @param handler
	 *            处理器
	 * @param action
	 *            操作类型
	 */
	private void loadLvUserData(final int uid, final Handler handler, final int action) {
		// The head spinner is shown on the UI thread before the worker thread starts.
		headButtonSwitch(DATA_LOAD_ING);

		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = true;
				if (action == 3 || action == 2)
					isRefresh = true;
				try {
					// mUser is written from the worker thread and read by mUserHandler after the
					// message below is posted.
					mUser = appContext.getUserInfo(uid, isRefresh);
					// what is 1 on success and -1 on failure, with the AppException in obj.
					msg.what = 1;
					msg.obj = mUser;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action; // 告知handler当前action
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Load active list data (in new thread)
	 * 
	 * @param catalog
	 *            分类类型
	 * @param handler
	 *            处理器
	 * @param pageIndex
	 *            当前页数
	 * @param action
	 *            操作类型
	 */
	private void loadLvActiveData(final int catalog, final Handler handler,
			final int pageIndex, final int action) {
		// Each load sets the spinner, and whichever handler answers next hides it again.
		headButtonSwitch(DATA_LOAD_ING);

		new Thread() {
			public void run() {
				Message msg = new Message();
				// Only refresh (2) and load more (3) pass isRefresh as true; the initial load (1)
				// and tab switch (4) pass false.
				boolean isRefresh = false;
				if (action == 3 || action == 2)
					isRefresh = true;
				try {
					// Every caller passes _hisuid as catalog, so the list fetched belongs to the
					// user whose profile is open.
					BehaviorList sublist = appContext.getUserBehavior(catalog,
							pageIndex, isRefresh);
					// what carries the page's getPageSize(), which lvActiveHandleMessage adds to
					// the running total and compares with _pageSize to decide whether more pages
					// follow.
					msg.what = sublist.getPageSize();
					msg.obj = sublist;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action; // 告知handler当前action
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Load bookshelf list data (in new thread)
	 * 
	 * @param catalog
	 *            分类类型
	 * @param pageIndex
	 *            当前页数
	 * @param handler
	 *            处理器
	 * @param action
	 *            操作类型
	 */
	private void loadLvBookshelfData(final int catalog, final int pageIndex, final Handler handler, final int action) {
		// Same loading pattern as loadLvActiveData, but it fetches bookshelves and posts to the
		// handler passed in.
		headButtonSwitch(DATA_LOAD_ING);

		new Thread() {
			public void run() {
				Message msg = new Message();
				// As with the activity list, only actions 2 and 3 pass isRefresh as true.
				boolean isRefresh = false;
				if (action == 3 || action == 2)
					isRefresh = true;
				try {
					BookshelfList sublist = appContext.getBookshelfList(catalog, pageIndex, isRefresh);
					// A non-negative what is the page count used for paging; -1 marks a failure,
					// with the exception in obj.
					msg.what = sublist.getPageSize();
					msg.obj = sublist;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action; // 告知handler当前action
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Maps the relation code to the foot-bar icon and label: 1 shows the mutual-follow cancel
	 * label, 2 shows "following", and 3 and 4 show "follow".
	 */
	private void loadUserRelation(int relation) {
		switch (relation) {
		case 1:
			mRelation.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.widget_bar_relation_del, 0, 0, 0);
			mRelation.setText("取消互粉");

			break;
		case 2:
			mRelation.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.widget_bar_relation_del, 0, 0, 0);
			mRelation.setText("已关注");
			break;
		case 3:
			mRelation.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.widget_bar_relation_add, 0, 0, 0);
			mRelation.setText("加关注");
			break;
		case 4:
			mRelation.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.widget_bar_relation_add, 0, 0, 0);
			mRelation.setText("加关注");

			break;
		}
		// Codes outside 1 to 4 leave the icon and label unchanged; any positive code attaches
		// relationClickListener, while zero or less attaches nothing.
		if (relation > 0) {
			mRelation.setOnClickListener(relationClickListener);
		}
	}

	/**
	 * listview数据处理
	 * 
	 * @param msg
	 *            加载结果
	 */
	private void lvActiveHandleMessage(Message msg) {
		// A non-negative what is a successful page count; -1 is a failure with the exception in
		// obj.
		if (msg.what >= 0) {
			BehaviorList blist = (BehaviorList) msg.obj;

			switch (msg.arg1) {
			case 1:// 初始化加载
			case 2:// 刷新
			case 4:// 切换类型
				// For the replacing actions the total restarts at this page's count, and the list
				// is cleared and refilled.
				lvActiveSumData = msg.what;
				lvActiveData.clear();// 先清空再追加
				lvActiveData.addAll(blist.getBehaviorList());
				break;
			case 3:// 滚动至底部,加载更多
				// For load more the total grows by the full page count, but entries whose id is
				// already in the list are skipped: with ids 1–10 loaded and a page of 10–19, only
				// 11–19 are added.
				lvActiveSumData += msg.what;
				if (lvActiveData.size() > 0) {
					for (Behavior behavior1 : blist.getBehaviorList()) {
						boolean b = false;
						for (Behavior behavior2 : lvActiveData) {
							if (behavior1.getId() == behavior2.getId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvActiveData.add(behavior1);
					}
				} else {
					lvActiveData.addAll(blist.getBehaviorList());
				}
				break;
			}

			// A short page, e.g. 7 against 10, sets state 3 and shows "full"; exactly 10 sets
			// state 1 and shows "more". A count above _pageSize matches neither branch, so the
			// adapter isn't notified.
			if (msg.what < _pageSize) {
				curLvActiveDataState = 3;
				lvActiveAdapter.notifyDataSetChanged();
				lvActive_foot_more.setText(R.string.load_full);
			} else if (msg.what == _pageSize) {
				curLvActiveDataState = 1;
				lvActiveAdapter.notifyDataSetChanged();
				lvActive_foot_more.setText(R.string.load_more);
			}

		} else if (msg.what == -1) {
			// 有异常--显示加载出错 & 弹出错误消息
			curLvActiveDataState = 1;
			// After a failure the state is set back to 1 just above, so scrolling to the footer
			// again retries the same page.
			lvActive_foot_more.setText(R.string.load_error);
			((AppException) msg.obj).makeToast(UserCenter.this);
		}
		// Runs after either branch, so an empty list always ends in state 4, and the scroll
		// listener then never pages.
		if (lvActiveData.size() == 0) {
			curLvActiveDataState = 4;
			lvActive_foot_more.setText(R.string.load_empty);
		}
		// The footer spinner is hidden after every outcome, whether success, failure or empty.
		lvActive_foot_progress.setVisibility(ProgressBar.GONE);
		// A refresh closes the pull header with an update timestamp and jumps to the top; a tab
		// switch only jumps to the top.
		if (msg.arg1 == 2) {
			lvActive.onRefreshComplete(getString(R.string.pull_to_refresh_update)
					+ new Date().toLocaleString());
			lvActive.setSelection(0);
		} else if (msg.arg1 == 4) {
			lvActive.setSelection(0);
		}
	}

	/**
	 * listview数据处理
	 * 
	 * @param msg
	 *            加载结果
	 */
	private void lvBookshelfHandleMessage(Message msg) {
		// Same result handling as lvActiveHandleMessage, but applied to the bookshelf list and its
		// footer.
		if (msg.what >= 0) {
			BookshelfList bsList = (BookshelfList) msg.obj;
			switch (msg.arg1) {
			case 1:// 初始化加载
			case 2:// 刷新
			case 4:// 切换类型

				int newdata = 0;// 新加载数据-只有刷新动作才会使用到
				// The replacing actions reset the running total to this page's count before the
				// list is cleared and refilled below.
				lvBookshelfSumData = msg.what;
				// 判断是否有新数据-而不是简单的加载后一行数据就是第一次加载的最后一行
				if (lvBookshelfData.size() > 0) {
					for (Bookshelf bookshelf1 : bsList.getBookshelfList()) {
						boolean b = false;
						for (Bookshelf bookshelf2 : lvBookshelfData) {
							if (bookshelf1.getId() == bookshelf2.getId()) {
								b = true;
								break;
							}
						}
						if (!b)
							newdata++;
					}
				} else {
					newdata = msg.what;
				}
				// The old entries are dropped only after the comparison loop above, which needs
				// them.
				lvBookshelfData.clear();// 先清除原有数据
				lvBookshelfData.addAll(bsList.getBookshelfList());
				break;
			case 3:// 滚动至底部,加载更多

				// Load more adds the full page count to the total but appends only entries whose
				// id is not already listed.
				lvBookshelfSumData += msg.what;
				if (lvBookshelfData.size() > 0) {
					for (Bookshelf bookshelf1 : bsList.getBookshelfList()) {
						boolean b = false;
						for (Bookshelf bookshelf2 : lvBookshelfData) {
							if (bookshelf1.getId() == bookshelf2.getId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvBookshelfData.add(bookshelf1);
					}
				} else {
					lvBookshelfData.addAll(bsList.getBookshelfList());
				}
				break;
			}

			// Short page gives state 3 and the "full" text; a page of exactly _pageSize gives
			// state 1 and the "more" text.
			if (msg.what < _pageSize) {
				curLvBookshelfDataState = 3;
				lvBookshelfAdapter.notifyDataSetChanged();
				lvBookshelf_foot_more.setText(R.string.load_full);
			} else if (msg.what == _pageSize) {
				curLvBookshelfDataState = 1;
				lvBookshelfAdapter.notifyDataSetChanged();
				lvBookshelf_foot_more.setText(R.string.load_more);
			}
		} else if (msg.what == -1) {
			// 有异常--显示加载出错 & 弹出错误消息
			curLvBookshelfDataState = 1;
			// State 1 was set just above, so the next scroll to the footer retries; the
			// exception's toast explains the failure.
			lvBookshelf_foot_more.setText(R.string.load_error);
			((AppException) msg.obj).makeToast(UserCenter.this);
		}
		// An empty result overrides the state with 4 and the "empty" text, whatever the branch
		// above did.
		if (lvBookshelfData.size() == 0) {
			curLvBookshelfDataState = 4;
			lvBookshelf_foot_more.setText(R.string.load_empty);
		}
		lvBookshelf_foot_progress.setVisibility(ProgressBar.GONE);
		if (msg.arg1 == 2) {
			lvBookshelf.onRefreshComplete(getString(R.string.pull_to_refresh_update)
					+ new Date().toLocaleString());
			lvBookshelf.setSelection(0);
		} else if (msg.arg1 == 4) {
			lvBookshelf.setSelection(0);
		}
	}

	/**
	 * 头部按钮展示
	 * 
	 * @param action
	 *            加载状态
	 */
	private void headButtonSwitch(int action) {
		// Values other than the two constants change nothing.
		switch (action) {
		case DATA_LOAD_ING:
			mProgressbar.setVisibility(View.VISIBLE);
			mRefresh.setVisibility(View.GONE);
			break;
		case DATA_LOAD_COMPLETE:
			mProgressbar.setVisibility(View.GONE);
			mRefresh.setVisibility(View.VISIBLE);
			break;
		}
	}

	/** body */
	private View.OnClickListener tabBtnClick(final Button btn) {
		// The returned listener is bound to one tab button; it disables the pressed tab and
		// enables the other, which marks the selection.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// tab button
				if (btn == mTabActive) {
					mTabActive.setEnabled(false);
				} else {
					mTabActive.setEnabled(true);
				}
				if (btn == mTabFavorite) {
					mTabFavorite.setEnabled(false);
				} else {
					mTabFavorite.setEnabled(true);
				}
				// body
				if (btn == mTabActive) {
					// active list
					lvActive.setVisibility(View.VISIBLE);
					lvBookshelf.setVisibility(View.GONE);
					// A tab is loaded with action 4 only when its list is empty, so switching back
					// to a filled tab keeps its data and position.
					if (lvActiveData.size() == 0) {
						loadLvActiveData(_hisuid, mActiveHandler, 0, 4);
					}
				} else {
					// bookshelf list
					lvActive.setVisibility(View.GONE);
					lvBookshelf.setVisibility(View.VISIBLE);
					if (lvBookshelfData.size() == 0) {
						loadLvBookshelfData(_hisuid, 0,
								lvBookshelfHandler, 4);
					}
				}

			}
		};
	}

	// refresh click
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reloads all three parts: the user with action 1, and both lists with action 2, which
			// replaces each list and scrolls it to the top.
			loadLvUserData(_hisuid, mUserHandler, 1);
			loadLvActiveData(_hisuid, mActiveHandler, 0, 2);
			loadLvBookshelfData(_hisuid, 0,
					lvBookshelfHandler, 2);
		}
	};

	// head title click
	private View.OnClickListener headTitleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the profile dialog: ▲ while it is open, ▼ once hidden; hide() keeps the
			// dialog, so the views the user handler filled stay set.
			if (mUserinfoDialog != null && mUserinfoDialog.isShowing()) {
				mHeadTitle.setText(_username + " ▼");
				mUserinfoDialog.hide();
			} else {
				mHeadTitle.setText(_username + " ▲");
				mUserinfoDialog.show();
			}
		}
	};

	private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Keeps the arrow in step with the dialog when it is cancelled rather than toggled
			// through the title.
			mHeadTitle.setText(_username + " ▼");
		}
	};

	// 查看好友
	private View.OnClickListener messageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both counts stay 0 until user info has loaded.
			int followers = 0;
			int fans = 0;
			if (mUser != null) {
				followers = mUser.getFollowerCount();
			}
			if (mUser != null) {
				fans = mUser.getFriendCount();
			}
			if (_uid == _hisuid) {
				// The friend count goes in the fans argument and the follower count in the
				// followers argument; only the title text differs between one's own profile and
				// another user's.
				UIHelper.showUserFriend(v.getContext(), _hisuid, 1, fans, followers,
						"我的好友");
			} else {
				UIHelper.showUserFriend(v.getContext(), _hisuid, 1, fans, followers,
						"TA的好友");
			}
		}
	};

	// 查看书单
	private View.OnClickListener atmeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Does nothing until user info has loaded; the title reads "my" or "TA's" booklist
			// depending on whose profile is open.
			if (mUser != null) {
				if (_uid == _hisuid) {
					UIHelper.showUserBooklist(v.getContext(), _hisuid, 3,
							"我的书单");
				} else {
					UIHelper.showUserBooklist(v.getContext(), _hisuid, 3,
							"TA的书单");
				}

			}
		}
	};

	// Relation
	private View.OnClickListener relationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignored until user info has loaded, because the request depends on mUser's follow
			// status.
			if (mUser != null) {
				final AppContext ac = (AppContext) getApplication();
				// A cancelable, indeterminate spinner; it is kept in mMyProgress so the result
				// handler can dismiss it.
				mMyProgress = ProgressDialog.show(v.getContext(), null,
						"加载中···", true, true);
				final Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if (mMyProgress != null) {
							mMyProgress.dismiss();
						}

						if (msg.what == 1) {
							MyResult res = (MyResult) msg.obj;
							// On OK the follow status is flipped and the relation code moves 1→4,
							// 2→3, 3→2 or 4→1, updating the button to match.
							if (res.OK()) {
								if (mUser.getFollowStatus()) {
									mUser.setFollowStatus(false);
								} else {
									mUser.setFollowStatus(true);
								}
								switch (mUser.getRelation()) {
								case 1:
									mRelation
											.setCompoundDrawablesWithIntrinsicBounds(
													R.drawable.widget_bar_relation_add,
													0, 0, 0);
									mRelation.setText("加关注");
									mUser.setRelation(4);
									break;
								case 2:
									mRelation
											.setCompoundDrawablesWithIntrinsicBounds(
													R.drawable.widget_bar_relation_add,
													0, 0, 0);
									mRelation.setText("加关注");
									mUser.setRelation(3);
									break;
								case 3:
									mRelation
											.setCompoundDrawablesWithIntrinsicBounds(
													R.drawable.widget_bar_relation_del,
													0, 0, 0);
									mRelation.setText("已关注");
									mUser.setRelation(2);
									break;
								case 4:
									mRelation
											.setCompoundDrawablesWithIntrinsicBounds(
													R.drawable.widget_bar_relation_del,
													0, 0, 0);
									mRelation.setText("取消互粉");
									mUser.setRelation(1);
									break;
								}
							}
							// The server's message is shown whether or not the result was OK; a
							// failed call shows the exception's toast instead.
							UIHelper.ToastMessage(UserCenter.this,
									res.getErrorMessage());
						} else {
							((AppException) msg.obj).makeToast(UserCenter.this);
						}
					}
				};
				new Thread() {
					public void run() {
						Message msg = new Message();
						try {
							MyResult res = null;
							// The request follows the status at click time: unfollow when
							// following, follow otherwise; the handler flips the status once the
							// result is OK.
							if (mUser.getFollowStatus()) {
								res = ac.unfollowUser(_uid, _hisuid);
							} else {
								res = ac.followUser(_uid, _hisuid);
							}
							// what 1 carries the MyResult, and -1 carries the AppException for the
							// handler to show.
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
