package com.lanvimex.app.ui;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvimex.app.R;
import com.lanvimex.app.StandIns;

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
		until(() -> lv.getAdapter().getCount() == 3 + 2);// eight books, three a shelf
		View newest = lv.getAdapter().getView(1, null, lv);
		newest.findViewById(R.id.bookshelf_listitem_img1).performClick();
		Intent book = shadowOf(a).getNextStartedActivity();
		assertEquals(BookDetail.class.getName(), book.getComponent().getClassName());
		assertEquals(7, book.getIntExtra("book_id", 0));// 平凡的世界, 2005-01
		View last = lv.getAdapter().getView(3, null, lv);
		assertFalse(last.findViewById(R.id.bookshelf_listitem_img3).hasOnClickListeners());// a shelf of two
	}
}
