package com.lanvimex.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the stand-in servers (stubs/server, started by the build) and waiting for the app's
 * worker threads.
 */
public class StandIns {

	/** Loads the stand-ins' seed again, waiting for them to come up first. */
	public static void reset() throws Exception {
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
		assertTrue(ac.loginVerify(name + "@booklist.example", "123456").OK());
		return ac.getLoginUid();
	}

	/** GET without following redirects; the body, or the Location header of a redirect. */
	public static String get(String url, String authorization) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		if (authorization != null)
			conn.setRequestProperty("Authorization", authorization);
		if (conn.getResponseCode() / 100 == 3)
			return conn.getHeaderField("Location");
		try (InputStream is = conn.getInputStream()) {
			return new String(is.readAllBytes(), "UTF-8");
		}
	}

	/** Runs the main looper until the condition holds (the app's handlers run there). */
	public static void until(Callable<Boolean> condition) throws Exception {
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
