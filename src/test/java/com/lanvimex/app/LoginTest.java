/*
 * Drives each login button on AppStart under Robolectric against the seeded servers and checks
 * that the app ends on Main with the right login type stored. setUp reseeds the servers before
 * building a fresh AppStart, so every test starts logged out from the same data. Provider logins
 * that open a dialog are completed with StandIns.authorizeInDialog. landsOnMain then waits for
 * AppStart to finish, follows its started intent into Main and waits for the trends list to fill.
 * The last test calls Douban directly to check the code exchange and token expiry.
 */
package com.lanvimex.app;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.lanvimex.app.bean.AccessInfo;
import com.lanvimex.app.ui.LoginDialog;
import com.lanvimex.app.ui.Main;
import com.lanvimex.oauth.AccessToken;
import com.lanvimex.oauth.Douban;
import com.lanvimex.oauth.OAuthException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 5: the four logins from the start screen, each ending on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Built in setUp and rebuilt in the first test for its second login; landsOnMain and stored
	 * always read whichever instance is current.
	 */
	private AppStart start;

	@Before
	public void setUp() throws Exception {
		// Reseeding runs before the activity is built, so the first request AppStart makes meets
		// fresh seed data.
		StandIns.reset();
		// granted on install, as INTERNET is on a device
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		start = Robolectric.buildActivity(AppStart.class).setup().get();
	}

	private void landsOnMain() throws Exception {
		// AppStart finishing marks the login as done; until idles the main looper meanwhile, so
		// messages that worker threads post back actually run.
		until(start::isFinishing);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		// isLogin is read from the application object, which outlives AppStart, so this is the
		// login state the rest of the app sees.
		assertTrue(((AppContext) start.getApplication()).isLogin());
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		final ListView trends = (ListView) main.findViewById(R.id.frame_listview_trends);
		// Landing counts only once Main's first fetch has filled the trends list past two rows,
		// not merely once the activity exists.
		until(() -> trends.getAdapter().getCount() > 2);
	}

	/**
	 * Reads what AppConfig kept after the login; called after landsOnMain so the login has
	 * finished writing it.
	 */
	private AccessInfo stored() {
		return AppConfig.getAppConfig(start).getAccessInfo();
	}

	@Test
	public void doubanFirstThroughTheDialogThenWithTheStoredToken() throws Exception {
		start.findViewById(R.id.btn_login_douban).performClick();
		// Child 1 of the switcher shows while a provider login is under way; a refused token sends
		// it back to child 0.
		assertEquals(1, ((ViewSwitcher) start.findViewById(R.id.start_view_switcher)).getDisplayedChild());
		StandIns.authorizeInDialog();
		landsOnMain();
		assertEquals("douban", stored().getLoginType());
		// getExpiresIn holds an absolute time in milliseconds rather than a lifetime, so a live
		// token lies after now.
		assertTrue(stored().getExpiresIn() > System.currentTimeMillis());
		assertEquals(1, ((AppContext) start.getApplication()).getLoginUid());// the seed ties this Douban account to lin

		// Clearing the recorded dialog means the null check below passes only if the second login
		// opened no dialog at all.
		ShadowDialog.reset();
		// The new AppStart shares the application and AppConfig, so the stored Douban token must
		// be reused without authorization.
		start = Robolectric.buildActivity(AppStart.class).setup().get();
		start.findViewById(R.id.btn_login_douban).performClick();
		landsOnMain();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void qq() throws Exception {
		start.findViewById(R.id.btn_login_qq).performClick();
		StandIns.authorizeInDialog();
		landsOnMain();
		assertEquals("qq", stored().getLoginType());
	}

	@Test
	public void sinaWeibo() throws Exception {
		// No authorizeInDialog call here: the click alone is expected to reach Main.
		start.findViewById(R.id.btn_login_sina).performClick();
		landsOnMain();
		assertEquals("weibo", stored().getLoginType());
	}

	@Test
	public void aRefusedTokenBringsTheButtonsBack() throws Exception {
		// The servers never issued this token, and expiry 0 means no expiry, so the app treats it
		// as a valid stored session, tries to reuse it, and the server refuses it.
		AppConfig.getAppConfig(start).setAccessInfo("not-issued", 0, "douban");
		start.findViewById(R.id.btn_login_douban).performClick();
		final ViewSwitcher switcher = (ViewSwitcher) start.findViewById(R.id.start_view_switcher);
		until(() -> switcher.getDisplayedChild() == 0);
		assertEquals("第三方授权无效，请重新授权", ShadowToast.getTextOfLatestToast());
		assertFalse(start.isFinishing());
	}

	@Test
	public void aStoredTokenIsReusedOnlyForItsOwnLoginType() throws Exception {
		// A stored qq token must not satisfy a Douban login: the dialog still opens and the stored
		// type becomes douban.
		AppConfig.getAppConfig(start).setAccessInfo("a-qq-token", 0, "qq");
		start.findViewById(R.id.btn_login_douban).performClick();
		StandIns.authorizeInDialog();
		landsOnMain();
		assertEquals("douban", stored().getLoginType());
	}

	@Test
	public void plainLogin() throws Exception {
		start.findViewById(R.id.btn_login_normal).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoginDialog);
		View login = dialog.findViewById(R.id.login_btn_login);
		// Empty fields are caught locally in order, account before password, each with its own
		// toast.
		login.performClick();
		assertEquals(start.getString(R.string.msg_login_email_null), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.login_account)).setText("lin@booklist.example");
		login.performClick();
		assertEquals(start.getString(R.string.msg_login_pwd_null), ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.login_password)).setText("wrong");
		login.performClick();
		// A wrong password has to go to the server, so the fail toast arrives only after the
		// worker returns; until waits for it.
		until(() -> start.getString(R.string.msg_login_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(((AppContext) start.getApplication()).isLogin());

		((EditText) dialog.findViewById(R.id.login_password)).setText("123456");
		login.performClick();
		landsOnMain();
		assertFalse(dialog.isShowing());
		assertNotNull(((AppContext) RuntimeEnvironment.getApplication()).getProperty("cookie"));
	}

	@Test
	public void aCodeIsTradedOnceAndATokenLastsUntilItExpires() throws Exception {
		Douban douban = Douban.getInstance();
		// StandIns.get does not follow redirects, so the authorize URL returns the Location
		// header, which carries the code.
		String redirect = StandIns.get(Douban.URL_OAUTH2_ACCESS_AUTHORIZE + "?client_id=booklist_android&redirect_uri="
				+ Douban.DEFAULT_REDIRECT_URI, null);
		String code = Uri.parse(redirect).getQueryParameter("code");
		// A code can be exchanged once: the first exchange returns a body with refresh_token, and
		// the second fails as an OAuthException with status 400.
		assertTrue(douban.getOauth2AccessToken(start, code).contains("refresh_token"));
		try {
			douban.getOauth2AccessToken(start, code);
			fail();
		} catch (OAuthException e) {
			assertEquals(400, e.getStatusCode());
		}

		// Douban is shared through getInstance, so the token set here is cleared at the end to
		// keep other tests from seeing it.
		AccessToken token = new AccessToken("t", null);
		douban.setAccessToken(token);
		// setExpiresIn takes seconds from now: 3600 becomes now plus 3,600,000 ms, checked against
		// a 3500-second margin so the test's running time cannot make it fail.
		token.setExpiresIn("3600");
		assertTrue(token.getExpiresIn() > System.currentTimeMillis() + 3500 * 1000L);
		assertTrue(douban.isSessionValid());
		// A negative lifetime puts the expiry in the past, so the session is invalid, while 0 is
		// treated as never expiring.
		token.setExpiresIn("-1");
		assertFalse(douban.isSessionValid());
		token.setExpiresIn("0");// no expiry
		assertTrue(douban.isSessionValid());
		douban.setAccessToken(null);
	}
}
