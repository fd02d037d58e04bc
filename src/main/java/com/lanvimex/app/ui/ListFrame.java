/*
 * Drives one pull-to-refresh list: it owns the data list the adapter displays, a footer showing
 * load state, and the paging arithmetic. Every load goes through load(pageIndex, action), which
 * calls the subclass's abstract load on a worker thread and posts the list or AppException to the
 * handler. The handler calls show, updates state and footer, then finishes the refresh or scrolls
 * to the top depending on the action. setAdapter must be called before the first load completes,
 * because show notifies the adapter.
 */
package com.lanvimex.app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.bean.Entity;
import com.lanvimex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 分页的下拉刷新列表：底部栏显示加载状态，滚到底部加载下一页（跳过已显示的编号），下拉时刷新第一页。
 * 加载动作：1 初始加载，2 下拉刷新，3 加载更多，4 切换类别
 */
public abstract class ListFrame<T extends Entity> {

	private Activity activity;
	private PullToRefreshListView listView;
	private BaseAdapter adapter;
	private ProgressBar headProgress;
	private TextView footMore;
	private ProgressBar footProgress;
	private View footer;
	private Handler handler;

	protected List<T> data = new ArrayList<T>();
	private int sumData;
	/**
	 * Only state 1 lets scrolling start another page, so a running load, a fully loaded list or an
	 * empty list cannot trigger more requests.
	 */
	private int state;// 1 可加载更多，2 加载中，3 已全部加载，4 无数据

	public ListFrame(Activity activity, PullToRefreshListView listView, ProgressBar headProgress) {
		this.activity = activity;
		this.listView = listView;
		this.headProgress = headProgress;
		footer = activity.getLayoutInflater().inflate(R.layout.listview_footer, null);
		footMore = (TextView) footer.findViewById(R.id.listview_foot_more);
		footProgress = (ProgressBar) footer.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(footer);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so PullToRefreshListView still receives scroll events while this
				// listener is installed.
				ListFrame.this.listView.onScrollStateChanged(view, scrollState);
				if (data.isEmpty() || state != 1)
					return;
				try {
					// More is loaded only when the footer is the last visible row; any exception
					// from the lookup is treated as not at the bottom.
					if (view.getPositionForView(footer) != view.getLastVisiblePosition())
						return;
				} catch (Exception e) {
					return;
				}
				// Switching to 2 before starting the thread stops further scroll events from
				// queuing duplicate page requests.
				state = 2;
				footMore.setText(R.string.load_ing);
				footProgress.setVisibility(View.VISIBLE);
				// Page index is items received so far divided by PAGE_SIZE: after two full pages
				// sumData is 2*PAGE_SIZE, so zero-based page 2 is requested next.
				load(sumData / AppContext.PAGE_SIZE, 3);
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				ListFrame.this.listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				load(0, 2);
			}
		});
		handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				if (ListFrame.this.headProgress != null)
					ListFrame.this.headProgress.setVisibility(View.GONE);
				// what holds the list size, at least 0, on success and -1 on AppException.
				if (msg.what >= 0)
					show((List<T>) msg.obj, msg.what, msg.arg1);
				else {
					// After an error the state returns to 1, so the next scroll to the bottom
					// retries.
					state = 1;
					footMore.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(ListFrame.this.activity);
				}
				// Checked after both branches, so an empty result or a failed first load shows the
				// empty text and blocks scroll loading until a refresh refills data.
				if (data.isEmpty()) {
					state = 4;
					footMore.setText(R.string.load_empty);
				}
				footProgress.setVisibility(View.GONE);
				// arg1 carries the action: a pull refresh (2) ends the header animation with the
				// update time, and refresh and category switch (4) also scroll back to the top.
				if (msg.arg1 == 2) {
					ListFrame.this.listView.onRefreshComplete(ListFrame.this.activity.getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
				}
				if (msg.arg1 == 2 || msg.arg1 == 4)
					ListFrame.this.listView.setSelection(0);
			}
		};
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
	}

	public List<T> getData() {
		return data;
	}

	/**
	 * 列表第 position 行的数据；刷新头、底部栏为 null
	 */
	public T getItem(int position) {
		// Positions include header views such as the refresh header, so they are shifted first;
		// positions outside the data, such as the footer, give null.
		int index = position - listView.getHeaderViewsCount();
		return index >= 0 && index < data.size() ? data.get(index) : null;
	}

	/**
	 * 在工作线程读取第 pageIndex 页
	 */
	protected abstract List<T> load(int pageIndex, boolean isRefresh) throws AppException;

	public void load(final int pageIndex, final int action) {
		if (headProgress != null)
			headProgress.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Pull refresh (2) and load more (3) pass true to the subclass; initial load
					// (1) and category switch (4) pass false.
					List<T> list = load(pageIndex, action == 2 || action == 3);
					msg.what = list.size();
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

	private void show(List<T> list, int count, int action) {
		if (action == 3) {
			// sumData grows by the whole page returned, duplicates included, so the next page
			// index keeps advancing even when items are skipped below.
			sumData += count;
			for (T item : list) {
				boolean b = false;
				for (T tmp : data) {
					// Items whose id is already shown are skipped, so an item returned on two
					// pages is listed once; the check scans data for every new item.
					if (item.getId() == tmp.getId()) {
						b = true;
						break;
					}
				}
				if (!b)
					data.add(item);
			}
		} else {
			sumData = count;
			data.clear();
			data.addAll(list);
		}
		// A page shorter than PAGE_SIZE marks the end; a full page leaves more possible, so a
		// total that is an exact multiple needs one more, possibly empty, request to reach state
		// 3.
		if (count < AppContext.PAGE_SIZE) {
			state = 3;
			footMore.setText(R.string.load_full);
		} else {
			state = 1;
			footMore.setText(R.string.load_more);
		}
		adapter.notifyDataSetChanged();
	}
}
