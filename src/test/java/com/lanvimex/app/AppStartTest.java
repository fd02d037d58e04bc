/*
 * Robolectric tests of the AppStart screen. launch renders the view tree with native graphics,
 * gathers the visible texts, and checks the two login choices and the hidden network warning. A
 * second test checks that old cookie properties are merged into one cookie at start. A third test
 * removes the active network and expects the warning text, with the Douban login button still
 * enabled.
 */
package com.lanvimex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the start screen. launch() is also the README's start command: it prints the screen and saves a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launch() throws Exception {
		StandIns.reset();
		AppStart a = Robolectric.buildActivity(AppStart.class).setup().get();
		View root = a.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("start screen:" + texts);
		assertTrue(texts.toString().contains("豆瓣账号登录"));
		assertTrue(texts.toString().contains("邮箱登录"));
		// While a network is available, the warning view stays GONE.
		assertEquals(View.GONE, a.findViewById(R.id.netCheckTxt).getVisibility());

		// Native graphics mode makes draw produce real pixels, and the size comes from the decor
		// view laid out by setup().
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The target directory must already exist, otherwise FileOutputStream throws
		// FileNotFoundException.
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("screenshot: target/start.png");
	}

	private static void collect(View v, StringBuilder texts) {
		// A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
		// never reach the assertions.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			texts.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}

	@Test
	public void oldCookiePartsBecomeOneCookie() {
		AppContext ac = (AppContext) RuntimeEnvironment.getApplication();
		ac.setProperty("cookie_name", "sid");
		ac.setProperty("cookie_value", "abc");
		ac.setProperty("cookie_path", "/");
		Robolectric.buildActivity(AppStart.class).setup();
		// Only name=value forms the new cookie and the path "/" is dropped; cookie_name and
		// cookie_path are checked to be removed.
		assertEquals("sid=abc", ac.getProperty("cookie"));
		assertNull(ac.getProperty("cookie_name"));
		assertNull(ac.getProperty("cookie_path"));
	}

	@Test
	public void offlineShowsTheWarning() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info is how the shadow reports that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppStart a = Robolectric.buildActivity(AppStart.class).setup().get();
		TextView net = (TextView) a.findViewById(R.id.netCheckTxt);
		assertEquals(View.VISIBLE, net.getVisibility());
		assertEquals(a.getString(R.string.network_not_connected), net.getText().toString());
		// The Douban login button stays enabled even while offline.
		assertTrue(a.findViewById(R.id.btn_login_douban).isEnabled());
	}
}
