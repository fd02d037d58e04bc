/*
 * Opens user profiles as a logged-in viewer and checks the header, the activity list, the info
 * dialog, the bookshelf tab, following, and the buttons to friends and book lists. open() builds
 * the profile and waits until both its title and its first page of activities have loaded. The
 * second test changes the data between two pages, to check that the next page adds no repeat and
 * that pulling down reloads the first page.
 */
package com.lanvimex.app.ui;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.R;
import com.lanvimex.app.StandIns;
import com.lanvimex.app.bean.Behavior;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: a user's profile. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

	private UserCenter a;

	@Before
	public void setUp() throws Exception {
		StandIns.reset();
	}

	private void open(int uid, String name) throws Exception {
		Intent intent = new Intent().putExtra("his_id", uid).putExtra("his_name", name);
		a = Robolectric.buildActivity(UserCenter.class, intent).setup().get();
		// Both must hold: the title gains its down mark only when the name is set, and the list
		// only when it has rows beyond the header and footer.
		until(() -> text(R.id.user_center_head_title).equals(name + " ▼")
				&& ((ListView) a.findViewById(R.id.user_center_activelist)).getAdapter().getCount() > 2);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void infoActivityBookshelfFollowFriendsAndBooklists() throws Exception {
		StandIns.login("lin");
		open(2, "陈默");
		ListView active = (ListView) a.findViewById(R.id.user_center_activelist);
		// Seven activities, fewer than a page, plus the header and footer.
		assertEquals(7 + 2, active.getAdapter().getCount());
		View row = active.getAdapter().getView(1, null, active);
		assertEquals("陈默 在书单 北京记忆 推荐了 《城南旧事》 ",
				((TextView) row.findViewById(R.id.recent_trends_listitem_content)).getText().toString());
		// the user info comes on its own thread; the follow button shows it once it has come
		until(() -> text(R.id.user_center_footbar_relation).equals("已关注"));

		a.findViewById(R.id.user_center_head_title).performClick();
		// The mark flips to up while the dialog is open, and the second click below closes the
		// dialog again.
		assertEquals("陈默 ▲", text(R.id.user_center_head_title));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("陈默", ((TextView) info.findViewById(R.id.user_center_username)).getText().toString());
		assertEquals("上海", ((TextView) info.findViewById(R.id.user_center_from)).getText().toString());
		assertEquals("1", ((TextView) info.findViewById(R.id.user_center_followers)).getText().toString());
		a.findViewById(R.id.user_center_head_title).performClick();
		assertFalse(info.isShowing());

		a.findViewById(R.id.user_center_btn_blog).performClick();
		final ListView shelf = (ListView) a.findViewById(R.id.user_center_favoritelist);
		until(() -> shelf.getAdapter().getCount() == 1 + 2);
		assertEquals(View.VISIBLE, shelf.getVisibility());

		// One button toggles following: this click unfollows and relabels it, and the next click
		// follows again.
		a.findViewById(R.id.user_center_footbar_relation).performClick();
		until(() -> text(R.id.user_center_footbar_relation).equals("加关注"));
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.user_center_footbar_relation).performClick();
		until(() -> text(R.id.user_center_footbar_relation).equals("已关注"));

		a.findViewById(R.id.user_center_footbar_message).performClick();
		a.findViewById(R.id.user_center_footbar_atme).performClick();
		// Starts come back latest first, so the atme click's book lists screen comes out before
		// the message click's friends screen.
		Intent booklists = shadowOf(a).getNextStartedActivity();
		Intent friends = shadowOf(a).getNextStartedActivity();
		assertEquals(UserFriend.class.getName(), friends.getComponent().getClassName());
		assertEquals(2, friends.getIntExtra("uid", 0));
		assertEquals("TA的好友", friends.getStringExtra("title"));
		assertEquals(UserBooklist.class.getName(), booklists.getComponent().getClassName());
		assertEquals(3, booklists.getIntExtra("catalog", 0));
	}

	@Test
	public void activityPagesWithoutDuplicatesAndRefreshes() throws Exception {
		StandIns.login("chen");
		open(1, "林夕");
		final ListView active = (ListView) a.findViewById(R.id.user_center_activelist);
		// A first page of ten, so more activities remain to be fetched.
		assertEquals(10 + 2, active.getAdapter().getCount());
		// a new activity of lin's moves every later one down a place before the next page is asked for
		AppContext ac = (AppContext) a.getApplication();
		StandIns.login("lin");
		assertTrue(ac.followUser(1, 4).OK());
		StandIns.login("chen");

		StandIns.scrollToEnd(active);
		// The new activity shifts everything down one place, so page two starts with the activity
		// that ended page one; the 13 rows are checked below for a repeated id.
		until(() -> active.getAdapter().getCount() == 13 + 2);
		Set<Integer> ids = new HashSet<Integer>();
		for (int i = 1; i <= 13; i++) {
			View row = active.getAdapter().getView(i, null, active);
			Behavior b = (Behavior) row.findViewById(R.id.recent_trends_listitem_content).getTag();
			// Set.add returns false when an id was already seen, which fails the test.
			assertTrue(ids.add(b.getId()));
		}

		StandIns.pull(active);
		// Pulling reloads from the first page, so the count falls back to ten and the newest row
		// is the follow just added.
		until(() -> active.getAdapter().getCount() == 10 + 2);
		View first = active.getAdapter().getView(1, null, active);
		assertEquals("林夕 关注了 赵晓 ",
				((TextView) first.findViewById(R.id.recent_trends_listitem_content)).getText().toString());
	}
}
