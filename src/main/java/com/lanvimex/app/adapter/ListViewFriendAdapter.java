/*
 * Binds a list of FriendList.Friend rows to a row layout given by resource id. getView inflates a
 * row once, keeps its four child views in a ListItemView stored as the row's tag, and on reuse
 * only refills the text and avatar. Avatars load through a BitmapManager created with a loading
 * placeholder image.
 */
package com.lanvimex.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvimex.app.R;
import com.lanvimex.app.bean.FriendList.Friend;
import com.lanvimex.app.common.BitmapManager;
import com.lanvimex.app.common.StringUtils;

import java.util.List;

/**
 * 好友列表适配器：头像、昵称、现居地与一句话介绍
 */
public class ListViewFriendAdapter extends MyBaseAdapter {

	private List<Friend> listItems;
	private LayoutInflater listContainer;
	private int itemViewResource;
	private BitmapManager bmpManager;

	/**
	 * Holds a row's views so findViewById runs only when the row is first inflated.
	 */
	static class ListItemView {
		public ImageView face;
		public TextView name;
		public TextView location;
		public TextView summary;
	}

	public ListViewFriendAdapter(Context context, List<Friend> data, int resource) {
		listContainer = LayoutInflater.from(context);
		itemViewResource = resource;
		listItems = data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_dface_loading));
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			// A new row is inflated only when the ListView has no recycled one to pass in.
			convertView = listContainer.inflate(itemViewResource, null);
			listItemView = new ListItemView();
			listItemView.face = (ImageView) convertView.findViewById(R.id.friend_listitem_userface);
			listItemView.name = (TextView) convertView.findViewById(R.id.friend_listitem_name);
			listItemView.location = (TextView) convertView.findViewById(R.id.friend_listitem_location);
			listItemView.summary = (TextView) convertView.findViewById(R.id.friend_listitem_expertise);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// position must be below getCount. The list is held, not copied, so later changes to it
		// show once the adapter is told the data changed.
		Friend friend = listItems.get(position);
		listItemView.name.setText(friend.name);
		listItemView.location.setText(friend.location);
		listItemView.summary.setText(friend.summary);
		// An empty face, or one ending in portrait.gif, gets the bundled default image. Setting it
		// explicitly also clears a recycled row's old avatar.
		if (StringUtils.isEmpty(friend.face) || friend.face.endsWith("portrait.gif"))
			listItemView.face.setImageResource(R.drawable.widget_dface);
		else
			bmpManager.loadBitmap(friend.face, listItemView.face);
		return convertView;
	}
}
