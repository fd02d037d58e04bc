/*
 * A ListView whose first header row is a refresh head, hidden by a negative top padding equal to
 * its measured height. onTouchEvent tracks a drag that starts while row 0 is visible, moves the
 * head down by one third of the finger travel, and steps the state between DONE, PULL_TO_REFRESH
 * and RELEASE_TO_REFRESH. Lifting the finger in RELEASE_TO_REFRESH enters REFRESHING and calls the
 * listener. changeHeaderView turns each state into tip text, progress visibility and padding, and
 * onRefreshComplete returns the head to DONE.
 */
package com.lanvimex.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvimex.app.R;

/**
 * 下拉刷新列表：第 0 行是刷新头。列表在顶部时下拉超过刷新头的高度再松开，即调用 OnRefreshListener，
 * 数据加载完后调用 onRefreshComplete 收起刷新头。使用者须把滚动事件转给 onScroll 与 onScrollStateChanged
 */
public class PullToRefreshListView extends ListView {

	private final static int RELEASE_TO_REFRESH = 0;
	private final static int PULL_TO_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;

	// 手指移动距离与刷新头移动距离的比例
	private final static int RATIO = 3;

	private View headView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ProgressBar progressBar;

	private int headContentHeight;
	/**
	 * Becomes true once a drag has begun with the first row visible, and only then do moves change
	 * the state; up and cancel clear it.
	 */
	private boolean isRecored;
	private int startY;
	/**
	 * Only onScroll sets this, so it stays 0 unless the owner forwards scroll events, and in that
	 * case every drag is treated as starting at the top.
	 */
	private int firstItemIndex;
	private int state = DONE;

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, null);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);

		headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The head has no parent yet, so it is measured with unspecified specs to learn its
		// natural height before it is attached.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// A top padding of minus the height hides the head while it stays the list's first row.
		headView.setPadding(0, -headContentHeight, 0, 0);
		// The head is added with null data and as not selectable, so taps on it do not select it.
		addHeaderView(headView, null, false);
	}

	public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisiableItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press starts tracking only when row 0 is the first visible row.
			if (firstItemIndex == 0) {
				isRecored = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A move can also start tracking, which covers a drag that scrolls the list back to
			// the top partway through.
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				startY = y;
			}
			if (isRecored && state != REFRESHING) {
				// Example with a 60 px head: a finger 120 px below startY gives distance 40,
				// PULL_TO_REFRESH and top padding -20; at 180 px it gives 60, RELEASE_TO_REFRESH
				// and padding 0; moving up gives a negative distance and DONE.
				int distance = (y - startY) / RATIO;
				// The distance > 0 test stops a zero-height head from asking for a refresh when
				// the finger has not moved, since 0 >= 0.
				if (distance >= headContentHeight && distance > 0)
					state = RELEASE_TO_REFRESH;
				else if (distance > 0)
					state = PULL_TO_REFRESH;
				else
					state = DONE;
				changeHeaderView();
				// For DONE, changeHeaderView has already set the hiding padding, so it is not
				// overwritten here.
				if (state != DONE)
					headView.setPadding(0, distance - headContentHeight, 0, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release in REFRESHING or DONE leaves the state alone, so the head stays open until
			// onRefreshComplete is called.
			if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderView();
				if (refreshListener != null)
					refreshListener.onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderView();
			}
			isRecored = false;
			break;
		}
		// The event is always passed on to ListView, so normal scrolling and taps keep working
		// during a pull.
		return super.onTouchEvent(event);
	}

	/**
	 * 按状态更新刷新头的提示文字、进度与高度
	 */
	private void changeHeaderView() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsTextview.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			// Zero padding shows the head at full height while the load runs.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Puts the given text in the last-updated line, then closes the head.
	 */
	public void onRefreshComplete(String update) {
		lastUpdatedTextView.setText(update);
		onRefreshComplete();
	}

	public void onRefreshComplete() {
		state = DONE;
		changeHeaderView();
	}
}
