/*
 * Checks the ground rules the screen tests rely on. These cover StringUtils parsing and date
 * wording, the bean parsers on malformed JSON, AppContext's cache and offline fallback, and how a
 * failed load is shown. Parser inputs are written with single quotes and turned into JSON by in.
 * refused asserts that a parse ends in an AppException of TYPE_JSON. Only the cache and
 * failed-load tests reseed the servers, since the string and parser tests make no requests.
 */
package com.lanvimex.app;

import static com.lanvimex.app.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvimex.app.bean.BehaviorList;
import com.lanvimex.app.bean.BookItemList;
import com.lanvimex.app.bean.BooklistList;
import com.lanvimex.app.bean.BookshelfList;
import com.lanvimex.app.bean.DoubanBook;
import com.lanvimex.app.bean.MyBookDetail;
import com.lanvimex.app.bean.MyBooklistDetail;
import com.lanvimex.app.bean.MyResult;
import com.lanvimex.app.bean.User;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.ui.BooklistDetail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on: StringUtils, the bean parsers on bad input, the cache, error messages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Every single quote becomes a double quote, so JSON can be written without escapes; an input
	 * can therefore never contain a literal single quote.
	 */
	private static InputStream in(String json) {
		return new ByteArrayInputStream(json.replace('\'', '"').getBytes());
	}

	/**
	 * Setting the hour to 12 keeps the date at midday, so daysAgo(1) falls on yesterday's date
	 * whenever the test runs. The pattern matches what friendly_time parses.
	 */
	private static String daysAgo(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -days);
		cal.set(Calendar.HOUR_OF_DAY, 12);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
	}

	@Test
	public void stringUtils() {
		assertTrue(StringUtils.isEmpty(null));
		// Whitespace only counts as empty, but text with spaces around it does not.
		assertTrue(StringUtils.isEmpty(" \t\n"));
		assertFalse(StringUtils.isEmpty(" a "));
		assertEquals(12, StringUtils.toInt("12", 0));
		// Text that does not parse falls back to the given default, so 12a gives 5.
		assertEquals(5, StringUtils.toInt("12a", 5));
		assertEquals(0, StringUtils.toInt((Object) null));
		assertEquals(7, StringUtils.toInt((Object) Integer.valueOf(7)));

		assertEquals("昨天", StringUtils.friendly_time(daysAgo(1)));
		assertEquals("前天", StringUtils.friendly_time(daysAgo(2)));
		assertEquals("5天前", StringUtils.friendly_time(daysAgo(5)));
		// Beyond the short-range wording, friendly_time gives just the date, which is the first 10
		// characters of the yyyy-MM-dd HH:mm:ss input.
		assertEquals(daysAgo(40).substring(0, 10), StringUtils.friendly_time(daysAgo(40)));
		// A date in another format gives an empty string instead of an exception.
		assertEquals("", StringUtils.friendly_time("2013/01/05"));
	}

	/**
	 * fail() throws an AssertionError, not an AppException, so a parse that wrongly succeeds is
	 * not swallowed by the catch.
	 */
	private static void refused(Callable<?> parse) throws Exception {
		try {
			parse.call();
			fail();
		} catch (AppException e) {
			assertEquals(AppException.TYPE_JSON, e.getType());
		}
	}

	@Test
	public void parsersRefuseABadPart() throws Exception {
		// MyResult does not throw on unparsable text; it returns a result whose OK is false.
		assertFalse(MyResult.parse(in("not json")).OK());
		// extra_code arrives as the string 3 and becomes a notice message count of 3.
		assertEquals(3, MyResult.parse(in("{'error_code':1,'extra_code':'3'}")).getNotice().getMsgCount());

		refused(() -> User.parse(in("{'id':3,'email':'e','nickname':'n','location':'l','avatar_remote':'a'}")));
		refused(() -> BehaviorList.parse(in("[{'id':'1'},")));
		// A non-object element, the 5, refuses the whole list instead of being skipped.
		refused(() -> BookItemList.parse(in("[{'id':1},5,{'id':2}]")));

		// %d fills the id and %s optionally adds a contributors field; the second list lacks it,
		// which refuses the whole array.
		String booklist = "{'id':'%d','title':'t','keywords':'','descs':'','user_id':'1','user_name':'','user_avatar':'',"
				+ "'books_count':'0','views_count':'0','followers_count':'0','comments_count':'0','vote_up_count':'0',"
				+ "'create_time':'','update_time':'','booklistitems':[]%s}";
		refused(() -> BooklistList.parse(in("[" + String.format(booklist, 1, ",'contributors':[]") + ","
				+ String.format(booklist, 2, "") + "]")));

		String book = "{'book_title':'t','book_image_url':'u','book_rating':'9'}";
		// With a string between two shelves, the result holds a single shelf, whose id is the 10
		// passed as the second argument.
		BookshelfList shelves = BookshelfList.parse(in("[[" + book + "],'x',[" + book + "]]"), 10);
		assertEquals(1, shelves.getBookshelfList().size());
		assertEquals(10, shelves.getBookshelfList().get(0).getId());
		// Unlike the stray string, a book missing its image and rating in a later shelf refuses
		// the whole parse.
		refused(() -> BookshelfList.parse(in("[[" + book + "],[{'book_title':'t'}]]"), 0));

		// Without pubdate, the Douban book is refused.
		refused(() -> DoubanBook.parse(in("{'id':'9','title':'t','author':['A','B'],'publisher':'p'}")));
		DoubanBook douban = DoubanBook.parse(in("{'id':'9','title':'t','author':['A','B'],'pubdate':'d','publisher':'p','isbn13':'978'}"));
		// Each author is followed by a space, so A and B give "A B ".
		assertEquals("A B ", douban.getAuthor());
		assertEquals("978", douban.getIsbn());// a book with no rating yet

		refused(() -> MyBookDetail.parse(in("{'id':'1','publisher':'p','pubdate':'d','summary':'s'}")));

		// The two %d fill the item id and its title, and %s the replys; the second item's replys
		// holds a bare 3 instead of an object, so the whole detail is refused.
		String item = "{'id':'%d','book_title':'b%d','replys':[%s]}";
		refused(() -> MyBooklistDetail.parse(in("{'id':1,'title':'t','keywords':'','descs':'','user_name':'',"
				+ "'user_avatar':'','books_count':'2','views_count':'0','followers_count':'0','comments_count':'0',"
				+ "'vote_up_count':'0','create_time':'','update_time':'','follow_status':true,'booklistitems':["
				+ String.format(item, 1, 1, "{'id':'5','content':'c'}") + "," + String.format(item, 2, 2, "3") + "]}")));
	}

	@Test
	public void cachedCopiesForNonRefreshLoadsAndOffline() throws Exception {
		StandIns.reset();
		AppContext ac = (AppContext) RuntimeEnvironment.getApplication();
		StandIns.login("zhao");
		// Refreshing fetches and caches follower count 1. Following then raises it on the server,
		// but a non-refresh read still returns the cached 1 until a refresh fetches 2.
		assertEquals(1, ac.getUserInfo(2, true).getFollowerCount());
		assertTrue(ac.followUser(4, 2).OK());
		assertEquals(1, ac.getUserInfo(2, false).getFollowerCount());// the cached copy
		assertEquals(2, ac.getUserInfo(2, true).getFollowerCount());

		// With no active network, the app answers a refresh from the cache: user 2 still gives 2.
		// User 3 was never cached, so it fails with TYPE_NETWORK.
		shadowOf((ConnectivityManager) ac.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(2, ac.getUserInfo(2, true).getFollowerCount());
		try {
			ac.getUserInfo(3, true);
			fail();
		} catch (AppException e) {
			assertEquals(AppException.TYPE_NETWORK, e.getType());
		}
	}

	@Test
	public void aFailedLoadShowsItsMessage() throws Exception {
		StandIns.reset();
		// Booklist 99 is not in the seed, so the load fails and its 404 is shown through the
		// network-error toast.
		BooklistDetail a = Robolectric.buildActivity(BooklistDetail.class, new Intent().putExtra("booklist_id", 99))
				.setup().get();
		until(() -> "网络异常，错误码：404".equals(ShadowToast.getTextOfLatestToast()));
		// The dialog is recorded so the share click can be shown to open no new one.
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.booklist_detail_footbar_share).performClick();// nothing loaded, nothing to share
		assertSame(before, ShadowDialog.getLatestDialog());
	}
}
