/*
 * Covers the book screens. BookDetail is loaded by local id and by Douban subject id, with its
 * favourite toggle and its review list. BookCommentDetail shows a review, and AddBookResult
 * recommends a book or edits a recommendation. Each test starts from reseeded data and signs in as
 * the same seed account, so favourite and ownership states come from the seed. Click results
 * arrive from worker threads, so each check waits with until on the changed text or toast.
 */
package com.lanvimex.app.ui;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.R;
import com.lanvimex.app.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 12 and 13: a book, a Douban review, and recommending a book into a list. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

	@Before
	public void setUp() throws Exception {
		StandIns.reset();
		StandIns.login("lin");
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aBookFavouriteAndItsReviews() throws Exception {
		BookDetail a = Robolectric.buildActivity(BookDetail.class, new Intent().putExtra("book_id", 1)).setup().get();
		until(() -> text(a, R.id.book_detail_title).equals("书名： 围城"));
		assertEquals("作者： 钱锺书", text(a, R.id.book_detail_author));
		// Book 1 starts favourited in the seed, so the first click removes it and the second adds
		// it back.
		assertEquals("已收藏", text(a, R.id.book_detail_footbar_favorite));

		a.findViewById(R.id.book_detail_footbar_favorite).performClick();
		until(() -> text(a, R.id.book_detail_footbar_favorite).equals("收藏"));
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.book_detail_footbar_favorite).performClick();
		until(() -> text(a, R.id.book_detail_footbar_favorite).equals("已收藏"));

		LinearLayout reviews = (LinearLayout) a.findViewById(R.id.book_detail_douban_comments_container);
		// Two reviews; clicking the second starts BookCommentDetail with that review's title as an
		// extra.
		assertEquals(2, reviews.getChildCount());
		reviews.getChildAt(1).performClick();
		Intent review = shadowOf(a).getNextStartedActivity();
		assertEquals("方鸿渐的一生", review.getStringExtra("comment_title"));

		// Built from the intent BookDetail started, so it loads from exactly what that intent
		// carries.
		BookCommentDetail c = Robolectric.buildActivity(BookCommentDetail.class, review).setup().get();
		until(() -> text(c, R.id.douban_comment_detail_body).startsWith("方鸿渐不是坏人"));
		assertEquals("方鸿渐的一生", text(c, R.id.douban_comment_detail_title));
	}

	@Test
	public void aBookBySubjectIsSavedThenLoaded() throws Exception {
		BookDetail a = Robolectric.buildActivity(BookDetail.class, new Intent().putExtra("subject_id", "1000009")).setup().get();
		a.findViewById(R.id.book_detail_footbar_share).performClick();// not loaded yet: nothing to share
		until(() -> text(a, R.id.book_detail_title).equals("书名： 文化苦旅"));
		assertEquals("ISBN： 9787115000019", text(a, R.id.book_detail_isbn));
		AppContext ac = (AppContext) a.getApplication();
		assertEquals("9", ac.saveDoubanBook("1000009", true).getExtraCode());// kept under the id it was given
	}

	@Test
	public void recommendUpdateAndFavouriteTheBook() throws Exception {
		Intent intent = new Intent().putExtra("subject_id", "1000009").putExtra("booklist_id", 3);
		AddBookResult a = Robolectric.buildActivity(AddBookResult.class, intent).setup().get();
		// The Douban book frame is waited for before its title is read.
		until(() -> a.findViewById(R.id.add_douban_book_frame).getVisibility() == View.VISIBLE);
		assertEquals("书名： 文化苦旅", text(a, R.id.douban_book_title));
		// An empty recommendation is refused locally with a toast.
		a.findViewById(R.id.addbook_publish).performClick();
		assertEquals("推荐理由不能为空", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.addbook_favorite).performClick();
		until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

		// lin's own recommendation in list 3, edited
		Intent edit = new Intent().putExtra("subject_id", "1000002").putExtra("booklist_id", 1).putExtra("book_id", 2)
				.putExtra("recomment", "一个干净的湘西");
		// With book_id and recomment extras, AddBookResult is in edit mode: the button reads as an
		// update and the field is prefilled.
		AddBookResult e = Robolectric.buildActivity(AddBookResult.class, edit).setup().get();
		assertEquals("更新推荐语", ((Button) e.findViewById(R.id.addbook_publish)).getText().toString());
		assertEquals("一个干净的湘西", text(e, R.id.addbook_content));
		((EditText) e.findViewById(R.id.addbook_content)).setText("翠翠还在等");
		e.findViewById(R.id.addbook_publish).performClick();
		// Finishing marks the edit as saved. A refresh read then bypasses the cache and finds the
		// new text on item 1 of list 1.
		until(e::isFinishing);
		assertEquals("推荐语已更新", ShadowToast.getTextOfLatestToast());
		AppContext ac = (AppContext) a.getApplication();
		assertEquals("翠翠还在等", ac.getBooklistDetail(1, 0, true).getMyBooklistItems().get(1).user_comment);
	}
}
