/*
 * Shared helpers for the Robolectric tests: reseeding the servers, plain HTTP gets, signing in a
 * seed account, completing a provider's authorization dialog, touch gestures on lists, and waiting
 * on the main looper. App work runs on worker threads that post results back through the main
 * looper. So after any action whose result arrives asynchronously, tests call until, which keeps
 * idling that looper. Every helper uses the current Robolectric application or main looper, so
 * they only work inside a Robolectric test.
 */
package com.lanvimex.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the stand-in servers (stubs/server, started by the build) and waiting for the app's
 * worker threads.
 */
public class StandIns {

	/** Loads the stand-ins' seed again, waiting for them to come up first. */
	public static void reset() throws Exception {
		// Tries every 200 ms for up to 60 s while the servers come up; once the deadline has
		// passed, the last exception is rethrown.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				get("http://www.booklist-app.example/__reset", null);
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/** Signs in with a seed account through the app's plain login, as user "lin", "chen", "wang" or "zhao". */
	public static int login(String name) throws Exception {
		AppContext ac = (AppContext) RuntimeEnvironment.getApplication();
		// All seed accounts share one password. The login goes through AppContext directly, with
		// no dialog or activity, and returns the uid the app now holds.
		assertTrue(ac.loginVerify(name + "@booklist.example", "123456").OK());
		return ac.getLoginUid();
	}

	/** GET without following redirects; the body, or the Location header of a redirect. */
	public static String get(String url, String authorization) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, because the code of an OAuth redirect is in its Location
		// header and the target uses an app scheme.
		conn.setInstanceFollowRedirects(false);
		if (authorization != null)
			conn.setRequestProperty("Authorization", authorization);
		// Any 3xx status returns Location without reading the body; other statuses read the body,
		// and error statuses make getInputStream throw.
		if (conn.getResponseCode() / 100 == 3)
			return conn.getHeaderField("Location");
		try (InputStream is = conn.getInputStream()) {
			return new String(is.readAllBytes(), "UTF-8");
		}
	}

	/** The provider's page in the latest dialog's WebView, followed as a browser follows the stand-in's redirect. */
	public static void authorizeInDialog() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The WebView is found by searching the dialog's decor view tree.
		WebView web = find(dialog.getWindow().getDecorView());
		// The test fetches the WebView's last URL itself; the server answers with a redirect,
		// whose Location comes back.
		String redirect = get(shadowOf(web).getLastLoadedUrl(), null);
		assertTrue(redirect, redirect.startsWith("wbconnect://success?code="));
		// The redirect is handed to the app's WebViewClient, which must claim it by returning true
		// for the login to carry on.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
	}

	/**
	 * Depth-first search that returns the first WebView found, or null when the tree holds none.
	 */
	private static WebView find(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = find(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}

	/** Scrolls a list to its top, pulls it down and lets go, as a finger does. */
	public static void pull(AbsListView list) {
		// The pull must start at the top row, and idling lets the selection take effect before the
		// touches.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y=10, moves in 30 px steps every 30 ms up to 600, and lifts at
		// 700 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 600; y += 30)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** Scrolls a list to its last row and lets it come to rest there, which asks for the next page. */
	public static void scrollToEnd(AbsListView list) {
		// Selecting the last row and then firing SCROLL_STATE_IDLE directly runs the listener's
		// end-of-list check, as a settled scroll would.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Runs the main looper until the condition holds (the app's handlers run there). */
	public static void until(Callable<Boolean> condition) throws Exception {
		// Deadline of 15 s. Each round idles the looper before checking, so posted results are
		// seen, then sleeps 20 ms to let worker threads progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(20);
		}
	}
}
