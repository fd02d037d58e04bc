/*
 * Home screen with three tabbed pull-to-refresh lists, each driven by its own ListFrame whose load
 * override fetches one page through AppContext. mTabs, mLists and mFrames are parallel arrays, so
 * index i ties a tab button to its list view and its frame. Only the first tab loads on creation;
 * each other tab loads its first page when shown while its data is empty. The footer buttons open
 * the new book, publish booklist and user center screens.
 */
package com.lanvimex.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.adapter.ListViewBooklistAdapter;
import com.lanvimex.app.adapter.ListViewMyTrendsAdapter;
import com.lanvimex.app.adapter.ListViewRecentTrendsAdapter;
import com.lanvimex.app.bean.Behavior;
import com.lanvimex.app.bean.Booklist;
import com.lanvimex.app.bean.BooklistList;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.widget.PullToRefreshListView;

import java.util.List;

/**
 * 首页：最新动态、热门书单、我的动态三个列表；底部栏进入新书、发布书单与个人中心
 */
public class Main extends BaseActivity {

	private AppContext appContext;
	private Button[] mTabs;
	private PullToRefreshListView[] mLists;
	private ListFrame<?>[] mFrames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		appContext = (AppContext) getApplication();
		// One header progress bar is shared by all three frames, so a load finishing in one list
		// hides it even if another list is still loading.
		ProgressBar progress = (ProgressBar) findViewById(R.id.main_head_progress);

		// Order must match mLists and mFrames: 0 recent trends, 1 hot booklists, 2 my trends.
		mTabs = new Button[] { (Button) findViewById(R.id.frame_btn_trends_lastest),
				(Button) findViewById(R.id.frame_btn_hot_booklist), (Button) findViewById(R.id.frame_btn_my_trends) };
		mLists = new PullToRefreshListView[] { (PullToRefreshListView) findViewById(R.id.frame_listview_trends),
				(PullToRefreshListView) findViewById(R.id.frame_listview_booklist),
				(PullToRefreshListView) findViewById(R.id.frame_listview_my_trends) };

		ListFrame<Behavior> trends = new ListFrame<Behavior>(this, mLists[0], progress) {
			protected List<Behavior> load(int pageIndex, boolean isRefresh) throws AppException {
				return appContext.getRecentTrends(pageIndex, isRefresh).getBehaviorList();
			}
		};
		// The adapter gets the frame's own data list, so rows added by ListFrame.show appear after
		// notifyDataSetChanged without any copying.
		trends.setAdapter(new ListViewRecentTrendsAdapter(this, trends.getData(), R.layout.recent_trends_listitem, true));

		final ListFrame<Booklist> booklists = new ListFrame<Booklist>(this, mLists[1], progress) {
			protected List<Booklist> load(int pageIndex, boolean isRefresh) throws AppException {
				return appContext.getBooklistList(BooklistList.CATALOG_HOT_BOOKLIST, 0, pageIndex, isRefresh)
						.getBooklistList();
			}
		};
		booklists.setAdapter(new ListViewBooklistAdapter(this, BooklistList.CATALOG_HOT_BOOKLIST, booklists.getData(),
				R.layout.booklist_listitem));
		mLists[1].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem corrects for the header offset and returns null for the footer, so
				// clicks there do nothing.
				Booklist booklist = booklists.getItem(position);
				if (booklist != null)
					UIHelper.showBooklistDetail(view.getContext(), booklist.getId());
			}
		});

		ListFrame<Behavior> myTrends = new ListFrame<Behavior>(this, mLists[2], progress) {
			protected List<Behavior> load(int pageIndex, boolean isRefresh) throws AppException {
				// The login uid is read on every load, so each page uses whoever is logged in at
				// that moment.
				return appContext.getMyTrends(appContext.getLoginUid(), pageIndex, isRefresh).getBehaviorList();
			}
		};
		myTrends.setAdapter(new ListViewMyTrendsAdapter(this, myTrends.getData(), R.layout.recent_trends_listitem));

		mFrames = new ListFrame<?>[] { trends, booklists, myTrends };
		for (int i = 0; i < mTabs.length; i++)
			mTabs[i].setOnClickListener(tabClickListener(i));

		findViewById(R.id.main_footbar_news).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.showNewBook(v.getContext());
			}
		});
		findViewById(R.id.main_footbar_question).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.showBooklistPub(v.getContext());
			}
		});
		findViewById(R.id.main_footbar_tweet).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.showUserCenter(v.getContext(), appContext.getLoginUid(), getString(R.string.main_menu_myinfo));
			}
		});

		// The disabled button marks the selected tab, as tabClickListener does for later switches.
		mTabs[0].setEnabled(false);
		// Action 1 is the initial load: no refresh request and no scroll to the top.
		trends.load(0, 1);
	}

	/**
	 * 切换列表：选中的按钮不可用；列表为空时加载第一页
	 */
	private View.OnClickListener tabClickListener(final int index) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < mTabs.length; i++) {
					// Only the chosen tab is disabled and only its list is shown, hiding the other
					// two.
					mTabs[i].setEnabled(i != index);
					mLists[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
				}
				// Data already loaded is kept when switching back, while a list whose load came
				// back empty is loaded again on every visit; action 4 also scrolls it to the top.
				if (mFrames[index].getData().isEmpty())
					mFrames[index].load(0, 4);
			}
		};
	}
}
