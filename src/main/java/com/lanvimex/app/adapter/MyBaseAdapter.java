/*
 * Subclasses inherit one flag, false at start, read and written only through the two accessors; it
 * is the only state here.
 */
package com.lanvimex.app.adapter;

import android.widget.BaseAdapter;

/**
 * 列表适配器基类：记录行内链接是否刚被点击，使整行的点击事件可以跳过这一次
 */
public abstract class MyBaseAdapter extends BaseAdapter {

	private boolean isLinkViewClick = false;

	public boolean isLinkViewClick() {
		return isLinkViewClick;
	}

	public void setLinkViewClick(boolean isLinkViewClick) {
		this.isLinkViewClick = isLinkViewClick;
	}
}
