/*
 * Exercises BooklistDetail against the seeded servers. It covers following a list and the cached
 * copy that records it, item paging, comments and replies, favourites and votes, the Douban search
 * that leads to AddBookResult, removal by long press, and the owner's edit, scan and share
 * actions. open builds the activity and waits until both the items and the header have loaded; row
 * and text read rendered rows straight from the adapter. The adapter count always includes two
 * extra rows, the pull-to-refresh header at position 0 and a footer, which is why counts are
 * compared as n + 2. Which actions a row offers depends on who is signed in, so tests log in
 * before open.
 */
package com.lanvimex.app.ui;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.R;
import com.lanvimex.app.StandIns;
import com.lanvimex.app.bean.MyBooklistDetail;
import com.lanvimex.zxing.activity.CaptureActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: a book list, its items and what a reader does with them. */
@RunWith(RobolectricTestRunner.class)
public class BooklistDetailTest {

	/**
	 * Set by open and read by the helpers, so every test must call open before using them.
	 */
	private BooklistDetail a;
	private ListView items;

	@Before
	public void setUp() throws Exception {
		StandIns.reset();
	}

	private void open(int id) throws Exception {
		a = Robolectric.buildActivity(BooklistDetail.class, new Intent().putExtra("booklist_id", id)).setup().get();
		items = (ListView) a.findViewById(R.id.booklist_detail_bookitems);
		// The title check makes sure the list header is filled, not just the item rows.
		until(() -> items.getAdapter().getCount() > 2 && text(R.id.booklist_content_listitem_title).length() > 0);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Row of the index-th item (the pull-to-refresh header is row 0). */
	private View row(int index) {
		// Passing no recycled view makes the adapter build a fresh row each time, so a row read
		// after an action shows the current data.
		return items.getAdapter().getView(index + 1, null, items);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void reloaded(final int count) throws Exception {
		// The + 2 accounts for the header and footer rows.
		until(() -> items.getAdapter().getCount() == count + 2);
	}

	@Test
	public void followUnfollowAndTheCache() throws Exception {
		StandIns.login("zhao");
		open(1);
		assertEquals("民国小说", text(R.id.booklist_content_listitem_title));
		assertEquals("林夕", text(R.id.booklist_content_listitem_username));
		// Four items, once the two fixed rows are taken off.
		assertEquals(4, items.getAdapter().getCount() - 2);
		assertEquals("围城", text(row(0), R.id.bookitem_listitem_book_title));
		assertEquals("关注书单", text(R.id.booklist_detail_footbar_follow));

		a.findViewById(R.id.booklist_detail_footbar_follow).performClick();
		until(() -> text(R.id.booklist_detail_footbar_follow).equals("已关注"));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		AppContext ac = (AppContext) RuntimeEnvironment.getApplication();
		// A non-refresh read returns the cached detail, which the follow must already have
		// updated.
		assertTrue(ac.getBooklistDetail(1, 0, false).getFollowStatus());

		a.findViewById(R.id.booklist_detail_footbar_follow).performClick();
		until(() -> text(R.id.booklist_detail_footbar_follow).equals("关注书单"));
		// The cache key is booklist_, then the id, then 0; reading it directly shows that the
		// unfollow was written back.
		assertFalse(((MyBooklistDetail) ac.readObject("booklist_1_0")).getFollowStatus());
	}

	@Test
	public void itemsComeInPagesOfTwenty() throws Exception {
		AppContext ac = (AppContext) RuntimeEnvironment.getApplication();
		// Four accounts each adding books 1 to 6 make 24 additions, which the test expects to
		// bring list 4 to 25 items.
		for (String name : new String[] { "lin", "chen", "wang", "zhao" }) {
			int uid = StandIns.login(name);
			for (int book = 1; book <= 6; book++)
				assertTrue(ac.addBookResult(uid, 4, book, "好书").OK());
		}
		open(4);// 25 items
		// The first page stops at 20 items and the footer at row(20) offers more; scrolling to the
		// end loads the other 5, and the footer then says all are loaded.
		until(() -> items.getAdapter().getCount() == 20 + 2 && text(row(20), R.id.listview_foot_more).equals("更多"));
		StandIns.scrollToEnd(items);
		until(() -> items.getAdapter().getCount() == 25 + 2 && text(row(25), R.id.listview_foot_more).equals("已加载全部"));
	}

	@Test
	public void commentAndDeleteOnOnesOwnItem() throws Exception {
		StandIns.login("lin");
		open(1);
		View first = row(0);
		// The count starts at 1, and clicking it shows the comment editor.
		assertEquals("评论(1)", text(first, R.id.bookitem_listitem_comment));
		first.findViewById(R.id.bookitem_listitem_comment).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.booklist_detail_foot_editer).getVisibility());

		a.findViewById(R.id.booklist_detail_foot_pubcomment).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.booklist_detail_foot_editer)).setText("重读一遍");
		a.findViewById(R.id.booklist_detail_foot_pubcomment).performClick();
		// The count in a freshly built row rises to 2 once the server accepts the comment.
		until(() -> text(row(0), R.id.bookitem_listitem_comment).equals("评论(2)"));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		// on one's own item every reply can be removed
		View replies = row(0).findViewById(R.id.booklistitem_listitem_relies);
		// Child 1 is the reply just posted.
		View delete = ((android.view.ViewGroup) replies).getChildAt(1).findViewById(R.id.comment_reply_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		until(() -> text(row(0), R.id.bookitem_listitem_comment).equals("评论(1)"));
		// nor edit on another's item
		assertEquals("—— 来自 陈默", text(row(3), R.id.bookitem_listitem_contributor));
		assertEquals(View.GONE, row(3).findViewById(R.id.bookitem_listitem_edit_recom).getVisibility());
	}

	@Test
	public void favouriteAndVote() throws Exception {
		StandIns.login("zhao");
		open(1);
		row(1).findViewById(R.id.bookitem_listitem_favorite).performClick();
		until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

		// The second vote by the same account is refused with a toast, and the count stays at 1.
		assertEquals("赞(0)", text(row(1), R.id.bookitem_listitem_vote));
		row(1).findViewById(R.id.bookitem_listitem_vote).performClick();
		until(() -> text(row(1), R.id.bookitem_listitem_vote).equals("赞(1)"));
		row(1).findViewById(R.id.bookitem_listitem_vote).performClick();
		until(() -> "你已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void searchPickAndTheListReloads() throws Exception {
		StandIns.login("zhao");
		open(1);
		a.findViewById(R.id.search_douban_book_btn).performClick();
		// An empty search is refused locally, before any request.
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.search_douban_book_editer)).setText("王小波");
		a.findViewById(R.id.search_douban_book_btn).performClick();
		final ListView found = (ListView) a.findViewById(R.id.search_doubanbook_listview);
		until(() -> found.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, found.getVisibility());
		View result = found.getAdapter().getView(0, null, found);
		assertEquals("书名： 黄金时代", text(result, R.id.book_listitem_title));
		// Picking a result starts AddBookResult for a result, carrying the subject id.
		found.performItemClick(result, 0, 0);

		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AddBookResult.class.getName(), started.getComponent().getClassName());
		assertEquals("1000010", started.getStringExtra("subject_id"));
		AddBookResult add = Robolectric.buildActivity(AddBookResult.class, started).setup().get();
		until(() -> add.findViewById(R.id.add_douban_book_frame).getVisibility() == View.VISIBLE);
		// the book is saved to the backend after it shows, which gives its local id
		final Field bookId = AddBookResult.class.getDeclaredField("cur_book_id");
		bookId.setAccessible(true);
		until(() -> bookId.getInt(add) > 0);
		((EditText) add.findViewById(R.id.addbook_content)).setText("写得有趣");
		add.findViewById(R.id.addbook_publish).performClick();
		until(add::isFinishing);

		// Robolectric does not pass results between activities built separately, so the result
		// AddBookResult set is delivered by hand, and that makes the list reload to 5 items.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		reloaded(5);
		assertEquals("黄金时代", text(row(4), R.id.bookitem_listitem_book_title));
		// The recommendation is shown wrapped in quotes, with a closing mark added.
		assertEquals("“ 写得有趣 。”", text(row(4), R.id.bookitem_listitem_recomment));
	}

	@Test
	public void removeOnesOwnItemByLongPress() throws Exception {
		StandIns.login("chen");
		open(1);
		// item 4 is chen's, the others lin's
		items.getOnItemLongClickListener().onItemLongClick(items, row(0), 1, 0);
		items.getOnItemLongClickListener().onItemLongClick(items, row(3), 4, 0);
		reloaded(3);
		assertEquals("已从书单移除", ShadowToast.getTextOfLatestToast());
		// The refresh read confirms that the server now holds 3 items.
		assertEquals(3, ((AppContext) a.getApplication()).getBooklistDetail(1, 0, true).getMyBooklistItems().size());
	}

	@Test
	public void editTheListOrARecommendationScanAndShare() throws Exception {
		StandIns.login("lin");
		open(1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.booklist_content_listitem_edit_booklist).getVisibility());
		// For the owner, the follow button reads as back.
		assertEquals("返回", text(R.id.booklist_detail_footbar_follow));

		a.findViewById(R.id.booklist_content_listitem_edit_booklist).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(BooklistPub.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("booklist_id", 0));
		assertEquals("民国小说", edit.getStringExtra("booklist_title"));

		row(0).findViewById(R.id.bookitem_listitem_edit_recom).performClick();
		Intent recom = shadowOf(a).getNextStartedActivity();
		assertEquals(AddBookResult.class.getName(), recom.getComponent().getClassName());
		assertEquals("写尽了婚姻与人生的困局", recom.getStringExtra("recomment"));
		assertEquals(1, recom.getIntExtra("book_id", 0));

		a.findViewById(R.id.booklist_detail_footbar_scanbarcode).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals(1, scan.getIntExtra("booklist_id", 0));

		a.findViewById(R.id.booklist_detail_footbar_share).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		// The share dialog offers two choices.
		assertEquals(2, share.getListView().getAdapter().getCount());
	}
}
