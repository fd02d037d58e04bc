/*
 * Checks the new-books screen, whose list shows books three to a row, and checks how the row
 * adapter reuses a view. The first part reads the loaded screen and follows a cover click to a
 * book's detail screen. The second part builds an adapter directly from parsed JSON to test a
 * recycled row.
 */
package com.lanvimex.app.ui;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvimex.app.R;
import com.lanvimex.app.StandIns;
import com.lanvimex.app.adapter.ListViewBookshelfAdapter;
import com.lanvimex.app.bean.BookshelfList;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: shelves of new books. */
@RunWith(RobolectricTestRunner.class)
public class NewBookTest {

	@Test
	public void shelvesOfNewBooksAndTheirCovers() throws Exception {
		StandIns.reset();
		NewBook a = Robolectric.buildActivity(NewBook.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.frame_listview_new_book);
		// Eight books in rows of three give rows of 3, 3 and 2, and with the header and footer
		// that makes five.
		until(() -> lv.getAdapter().getCount() == 3 + 2);// eight books, three a shelf
		View newest = lv.getAdapter().getView(1, null, lv);
		newest.findViewById(R.id.bookshelf_listitem_img1).performClick();
		Intent book = shadowOf(a).getNextStartedActivity();
		assertEquals(BookDetail.class.getName(), book.getComponent().getClassName());
		assertEquals(7, book.getIntExtra("book_id", 0));// 平凡的世界, 2005-01
		View last = lv.getAdapter().getView(3, null, lv);
		// The last row holds two books, so its third slot is left without a click listener.
		assertFalse(last.findViewById(R.id.bookshelf_listitem_img3).hasOnClickListeners());// a shelf of two

		// a row that showed a full shelf, used again for an empty one, opens nothing
		String full = "{\"book_id\":1,\"book_title\":\"t\",\"book_image_url\":\"\",\"book_rating\":\"9\"}";
		BookshelfList shelves = BookshelfList.parse(new ByteArrayInputStream(
				("[[" + full + "," + full + "," + full + "],[]]").getBytes()), 0);
		ListViewBookshelfAdapter adapter = new ListViewBookshelfAdapter(a, shelves.getBookshelfList(), R.layout.bookshelf_listitem);
		View row = adapter.getView(0, null, lv);
		// The second shelf is empty; passing the full row back as convertView must return that
		// same view with its listeners cleared.
		assertSame(row, adapter.getView(1, row, lv));
		assertFalse(row.findViewById(R.id.bookshelf_listitem_img1).hasOnClickListeners());
	}
}
