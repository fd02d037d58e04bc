/*
 * Shows the people a user follows or the user's fans in one list, with two buttons switching
 * between them. The type field is shared state: switchType sets it, and the anonymous
 * ListFrame.load reads it together with uid each time it asks AppContext for a page. Switching
 * therefore only needs to update type and reload page 0. Tapping a row opens that user's center
 * with the row's id and name.
 */
package com.lanvimex.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.adapter.ListViewFriendAdapter;
import com.lanvimex.app.bean.FriendList;
import com.lanvimex.app.bean.FriendList.Friend;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.widget.PullToRefreshListView;

import java.util.List;

/**
 * 好友列表：一个用户关注的人与粉丝，两类之间切换；点击一行进入该用户的个人中心
 */
public class UserFriend extends BaseActivity {

	private Button mFollower;
	private Button mFans;
	private ListFrame<Friend> lvFriend;
	private int uid;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_friend);
		final AppContext ac = (AppContext) getApplication();
		uid = getIntent().getIntExtra("uid", 0);
		// The starting list comes from the intent and defaults to TYPE_FOLLOWER.
		type = getIntent().getIntExtra("type", FriendList.TYPE_FOLLOWER);

		findViewById(R.id.friend_head_back).setOnClickListener(UIHelper.finish(this));
		((TextView) findViewById(R.id.user_friend_header_title)).setText(getIntent().getStringExtra("title"));
		mFollower = (Button) findViewById(R.id.friend_type_follower);
		mFans = (Button) findViewById(R.id.friend_type_fans);
		// Both labels are filled once from counts in the intent, with 0 when an extra is missing,
		// and reloading the list does not update them.
		mFollower.setText(getString(R.string.user_friend_follower, getIntent().getIntExtra("fans", 0)));
		mFans.setText(getString(R.string.user_friend_fans, getIntent().getIntExtra("followers", 0)));
		mFollower.setOnClickListener(typeClickListener(FriendList.TYPE_FOLLOWER));
		mFans.setOnClickListener(typeClickListener(FriendList.TYPE_FANS));

		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.friend_listview);
		lvFriend = new ListFrame<Friend>(this, listView, (ProgressBar) findViewById(R.id.friend_head_progress)) {
			protected List<Friend> load(int pageIndex, boolean isRefresh) throws AppException {
				return ac.getFriendList(uid, type, pageIndex, isRefresh).getFriendList();
			}
		};
		lvFriend.setAdapter(new ListViewFriendAdapter(this, lvFriend.getData(), R.layout.friend_listitem));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Friend friend = lvFriend.getItem(position);
				// A null item is skipped, so a tap that maps to no friend does nothing.
				if (friend != null)
					UIHelper.showUserCenter(view.getContext(), friend.getId(), friend.name);
			}
		});
		// This must run after lvFriend is built, because it calls lvFriend.load; it applies the
		// intent's type again so the matching button starts out disabled.
		switchType(type, 1);
	}

	private View.OnClickListener typeClickListener(final int friendType) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				switchType(friendType, 4);
			}
		};
	}

	private void switchType(int friendType, int action) {
		type = friendType;
		// For either known type exactly one button is disabled; any other type value leaves both
		// buttons enabled.
		mFollower.setEnabled(type != FriendList.TYPE_FOLLOWER);
		mFans.setEnabled(type != FriendList.TYPE_FANS);
		lvFriend.load(0, action);
	}
}
