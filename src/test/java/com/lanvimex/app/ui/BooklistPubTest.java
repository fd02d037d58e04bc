/*
 * Tests BooklistPub, which creates a book list, or edits one when given booklist_id and
 * booklist_title extras. Publishing while logged out opens LoginDialog and keeps the form, so a
 * second click after login publishes. Success finishes the activity with RESULT_OK, and the stored
 * result is checked with a refresh read from the server.
 */
package com.lanvimex.app.ui;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.R;
import com.lanvimex.app.StandIns;
import com.lanvimex.app.bean.BooklistList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: a new or edited book list. */
@RunWith(RobolectricTestRunner.class)
public class BooklistPubTest {

	@Before
	public void setUp() throws Exception {
		StandIns.reset();
	}

	@Test
	public void newListLoggedOutAskesForTheLoginThenPublishes() throws Exception {
		BooklistPub a = Robolectric.buildActivity(BooklistPub.class).setup().get();
		a.findViewById(R.id.booklist_pub_publish).performClick();
		// An empty title is refused locally, before any login check.
		assertEquals("请输入书单名称", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.booklist_pub_title)).setText("推理小说");
		((EditText) a.findViewById(R.id.booklist_pub_content)).setText("烧脑");
		a.findViewById(R.id.booklist_pub_publish).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof LoginDialog);
		((EditText) login.findViewById(R.id.login_account)).setText("wang@booklist.example");
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		login.findViewById(R.id.login_btn_login).performClick();
		// The dialog closes on a successful login, leaving the form open with its text.
		until(() -> !login.isShowing());
		assertFalse(a.isFinishing());// back to the list being written

		a.findViewById(R.id.booklist_pub_publish).performClick();
		until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		AppContext ac = (AppContext) a.getApplication();
		// The created lists of user 3 are read with refresh, and the new list is expected first.
		assertEquals("推理小说", ac.getBooklistList(BooklistList.CATALOG_CREATED_BOOKLIST, 3, 0, true)
				.getBooklistList().get(0).getTitle());
	}

	@Test
	public void editAList() throws Exception {
		StandIns.login("lin");
		Intent intent = new Intent().putExtra("booklist_id", 4).putExtra("booklist_title", "散文随手读");
		BooklistPub a = Robolectric.buildActivity(BooklistPub.class, intent).setup().get();
		EditText title = (EditText) a.findViewById(R.id.booklist_pub_title);
		// The title extra prefills the field.
		assertEquals("散文随手读", title.getText().toString());
		title.setText("散文睡前读");
		a.findViewById(R.id.booklist_pub_publish).performClick();
		until(a::isFinishing);
		// An edit reports success through the message extra of its result intent.
		assertEquals("书单修改成功", shadowOf(a).getResultIntent().getStringExtra("message"));
		assertEquals("散文睡前读", ((AppContext) a.getApplication()).getBooklistDetail(4, 0, true).getTitle());
	}
}
