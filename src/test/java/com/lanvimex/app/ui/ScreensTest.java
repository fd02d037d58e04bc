/*
 * Opens the screens reached from a user's profile, a large image and a book's share menu, each
 * built from the intent the app would send. fromProfile opens user 1's profile, waits until its
 * info has loaded, then returns the intent that one footer button starts, so the friends and
 * book-list screens get the same extras the profile passes on. The share tests use the share
 * dialog and then read back, from graph.qq.com, what was recorded for the QQ token's account.
 */
package com.lanvimex.app.ui;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanvimex.app.R;
import com.lanvimex.app.StandIns;
import com.lanvimex.app.common.FileUtils;
import com.lanvimex.oauth.QC;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9, 16 and 17: the screens UIHelper opens for friends, a user's book lists, a large image and share. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		StandIns.reset();
		StandIns.login("lin");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens the screen that a profile's button starts. */
	private Intent fromProfile(int button) throws Exception {
		Intent intent = new Intent().putExtra("his_id", 1).putExtra("his_name", "林夕");
		UserCenter center = Robolectric.buildActivity(UserCenter.class, intent).setup().get();
		// its buttons pass on the user info, which comes on its own thread: wait for it in the info dialog
		View title = center.findViewById(R.id.user_center_head_title);
		// The info dialog serves only to show when the info has arrived; the second click closes
		// it, so the button is pressed on the bare profile.
		title.performClick();
		final Dialog info = ShadowDialog.getLatestDialog();
		until(() -> ((TextView) info.findViewById(R.id.user_center_username)).getText().toString().equals("林夕"));
		title.performClick();
		center.findViewById(button).performClick();
		return shadowOf(center).getNextStartedActivity();
	}

	@Test
	public void friends() throws Exception {
		UserFriend a = Robolectric.buildActivity(UserFriend.class, fromProfile(R.id.user_center_footbar_message)).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.friend_listview);
		// The friends screen first shows the users this user follows: two, plus the header and
		// footer rows.
		until(() -> lv.getAdapter().getCount() == 2 + 2);
		assertEquals("关注(2)", ((Button) a.findViewById(R.id.friend_type_follower)).getText().toString());
		assertEquals("粉丝(3)", ((Button) a.findViewById(R.id.friend_type_fans)).getText().toString());
		assertEquals("陈默", text(lv.getAdapter().getView(1, null, lv), R.id.friend_listitem_name));

		// The fans button reloads the same ListView, so lv is polled again until it holds three
		// fans.
		a.findViewById(R.id.friend_type_fans).performClick();
		until(() -> lv.getAdapter().getCount() == 3 + 2);
		View zhao = lv.getAdapter().getView(3, null, lv);
		assertEquals("赵晓", text(zhao, R.id.friend_listitem_name));
		assertEquals("广州", text(zhao, R.id.friend_listitem_location));
		// Position 3 counts the header, so this is the third fan, and the started profile's his_id
		// of 4 shows which user the row leads to.
		lv.performItemClick(zhao, 3, 0);
		Intent user = shadowOf(a).getNextStartedActivity();
		assertEquals(UserCenter.class.getName(), user.getComponent().getClassName());
		assertEquals(4, user.getIntExtra("his_id", 0));
	}

	@Test
	public void aUsersBooklists() throws Exception {
		UserBooklist a = Robolectric.buildActivity(UserBooklist.class, fromProfile(R.id.user_center_footbar_atme)).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.user_booklist_listview);
		until(() -> lv.getAdapter().getCount() == 1 + 2);// followed
		assertEquals("我的书单", ((TextView) a.findViewById(R.id.user_booklist_head_title)).getText().toString());
		assertEquals("北京记忆", text(lv.getAdapter().getView(1, null, lv), R.id.booklist_listitem_title));

		// The cbl button reloads the list with the user's own book lists; the second of the three
		// has booklist_id 2.
		a.findViewById(R.id.btn_booklist_catalog_cbl).performClick();
		until(() -> lv.getAdapter().getCount() == 3 + 2);
		View second = lv.getAdapter().getView(2, null, lv);
		assertEquals("当代长篇", text(second, R.id.booklist_listitem_title));
		lv.performItemClick(second, 2, 0);
		assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("booklist_id", 0));

		a.findViewById(R.id.btn_booklist_catalog_pbl).performClick();
		// The pbl tab has no rows for this user, so the footer's text changing to load_empty is
		// the only sign that the load finished, and only the header and footer are left.
		until(() -> ((TextView) a.findViewById(R.id.listview_foot_more)).getText().toString().equals(a.getString(R.string.load_empty)));
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void theLargeImage() throws Exception {
		String url = "http://www.booklist-app.example/img/cover_1000001.png";
		ImageDialog a = Robolectric.buildActivity(ImageDialog.class, new Intent().putExtra("img_url", url)).setup().get();
		final ViewSwitcher switcher = (ViewSwitcher) a.findViewById(R.id.imagedialog_view_switcher);
		// Child 1 is shown once the image is in place, so the drawable and the file saved under
		// FileUtils.getFileName of the URL are checked only after that.
		until(() -> switcher.getDisplayedChild() == 1);
		assertNotNull(shadowOf(((android.widget.ImageView) a.findViewById(R.id.imagedialog_image)).getDrawable()));
		assertTrue(new File(a.getFilesDir(), FileUtils.getFileName(url)).exists());
	}

	private BookDetail book() throws Exception {
		BookDetail a = Robolectric.buildActivity(BookDetail.class, new Intent().putExtra("book_id", 1)).setup().get();
		// The title text appears only after book 1's details have loaded, so callers act on a
		// loaded screen.
		until(() -> ((TextView) a.findViewById(R.id.book_detail_title)).getText().toString().equals("书名： 围城"));
		return a;
	}

	private String sharedOnQQ() throws Exception {
		// With this Authorization header, user_timeline.json returns every status shared under the
		// token's QQ account as a JSON array, each with its text and pic_size, the byte count of
		// any uploaded picture.
		return StandIns.get("https://graph.qq.com/oauth2.0/statuses/user_timeline.json",
				"OAuth2 " + QC.getInstance().getAccessToken().getToken());
	}

	@Test
	public void shareToQQAfterItsAuthorizeWithTheCachedCoverOrWithout() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		QC.getInstance().setAccessToken(null);// no QQ token held yet
		BookDetail a = book();
		final File cover = new File(a.getFilesDir(), "cover_1000001.png");
		// The share attaches the cover only if it is already on disk, so the test waits for the
		// detail screen to save it before sharing.
		until(cover::exists);
		a.findViewById(R.id.book_detail_footbar_share).performClick();
		// Item 0 of the share dialog posts to QQ; item 1, used in the last test, goes through the
		// system chooser.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		StandIns.authorizeInDialog();// QQ's, followed as the browser in its dialog would
		until(() -> a.getString(R.string.Weibo_Share_Success).equals(ShadowToast.getTextOfLatestToast()));
		String shared = sharedOnQQ();
		// The first status must carry the book's link, and a pic_size other than 0 shows that the
		// cover went with it.
		assertTrue(shared, shared.contains("book/show/1.html") && !shared.contains("\"pic_size\":0"));

		// without a cached cover, only the text; the token is held now
		assertTrue(cover.delete());
		// Clearing the toasts keeps the first share's success text from satisfying the second wait
		// at once.
		ShadowToast.reset();
		a.findViewById(R.id.book_detail_footbar_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> a.getString(R.string.Weibo_Share_Success).equals(ShadowToast.getTextOfLatestToast()));
		// The second status is appended to the account's list, so it closes the JSON array, and
		// its pic_size of 0 shows that only text was sent.
		assertTrue(sharedOnQQ().endsWith("\"pic_size\":0}]"));
	}

	@Test
	public void shareThroughTheSystemSheet() throws Exception {
		BookDetail a = book();
		a.findViewById(R.id.book_detail_footbar_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent, whose text must name the book.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("围城"));
	}
}
