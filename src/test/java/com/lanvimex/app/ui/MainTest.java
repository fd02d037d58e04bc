/*
 * Drives the home screen, logged in as one user, through its three lists and its footer buttons,
 * then checks where each click led. list() waits for a list's first rows before the test reads
 * them. No click leaves this screen, so every start is only recorded, and the test reads the
 * records back at the end.
 */
package com.lanvimex.app.ui;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvimex.app.R;
import com.lanvimex.app.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the home screen every login lands on. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Main a;

	@Before
	public void setUp() throws Exception {
		StandIns.reset();
		StandIns.login("lin");
		a = Robolectric.buildActivity(Main.class).setup().get();
	}

	private ListView list(int id) throws Exception {
		final ListView lv = (ListView) a.findViewById(id);
		// The adapter counts a header and a footer row, so a count above two means data rows have
		// arrived; the list is handed back only after until has seen that.
		until(() -> lv.getAdapter().getCount() > 2);
		return lv;
	}

	private String next() {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Builds one string per started screen: its short class name, then the extras bundle's
		// text, where the assertions look for an id such as his_id=4.
		return intent.getComponent().getShortClassName() + " " + intent.getExtras();
	}

	@Test
	public void threeListsAndWhereTheirRowsLead() throws Exception {
		ListView trends = list(R.id.frame_listview_trends);
		assertEquals(10 + 2, trends.getAdapter().getCount());// a full first page, with header and footer
		// Position 0 is the header, so positions 1 and 2 are the first two activities, here a
		// follow and a recommendation.
		View follow = trends.getAdapter().getView(1, null, trends);
		TextView content = (TextView) follow.findViewById(R.id.recent_trends_listitem_content);
		assertEquals("赵晓 关注了 林夕 ", content.getText().toString());
		content.performClick();
		follow.findViewById(R.id.recent_trends_listitem_userface).performClick();
		View recommend = trends.getAdapter().getView(2, null, trends);
		content = (TextView) recommend.findViewById(R.id.recent_trends_listitem_content);
		assertEquals("林夕 在书单 散文随手读 推荐了 《城南旧事》 ", content.getText().toString());
		content.performClick();
		recommend.findViewById(R.id.recent_trends_listitem_image1).performClick();

		a.findViewById(R.id.frame_btn_hot_booklist).performClick();
		ListView booklists = list(R.id.frame_listview_booklist);
		// The hot book lists button hides the trends list rather than removing it, so trends is
		// still the same live view.
		assertEquals(View.GONE, trends.getVisibility());
		assertEquals(4 + 2, booklists.getAdapter().getCount());
		View first = booklists.getAdapter().getView(1, null, booklists);
		assertEquals("民国小说", ((TextView) first.findViewById(R.id.booklist_listitem_title)).getText().toString());
		booklists.performItemClick(first, 1, 0);

		a.findViewById(R.id.frame_btn_my_trends).performClick();
		ListView mine = list(R.id.frame_listview_my_trends);
		View timeline = mine.getAdapter().getView(1, null, mine);
		((TextView) timeline.findViewById(R.id.recent_trends_listitem_content)).performClick();

		a.findViewById(R.id.main_footbar_news).performClick();
		a.findViewById(R.id.main_footbar_question).performClick();
		a.findViewById(R.id.main_footbar_tweet).performClick();

		String[] opened = new String[9];
		for (int i = opened.length - 1; i >= 0; i--)// the last started comes first
			opened[i] = next();
		// The follow row's text opened the followed user (his_id=1) and its face opened the
		// follower (his_id=4); the recommendation's text opened its book list (4) and its picture
		// opened the cover.
		assertTrue(opened[0], opened[0].startsWith(".ui.UserCenter") && opened[0].contains("his_id=1"));
		assertTrue(opened[1], opened[1].startsWith(".ui.UserCenter") && opened[1].contains("his_id=4"));
		assertTrue(opened[2], opened[2].startsWith(".ui.BooklistDetail") && opened[2].contains("booklist_id=4"));
		assertTrue(opened[3], opened[3].startsWith(".ui.ImageDialog") && opened[3].contains("cover_1000008.png"));
		assertTrue(opened[4], opened[4].startsWith(".ui.BooklistDetail") && opened[4].contains("booklist_id=1"));
		assertTrue(opened[5], opened[5].startsWith(".ui.BooklistDetail") && opened[5].contains("booklist_id=4"));
		assertTrue(opened[6], opened[6].startsWith(".ui.NewBook"));
		assertTrue(opened[7], opened[7].startsWith(".ui.BooklistPub"));
		assertTrue(opened[8], opened[8].startsWith(".ui.UserCenter") && opened[8].contains("his_id=1"));
	}
}
