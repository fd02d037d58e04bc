/*
 * Serves as the Application object and the one gateway to the server. Public methods build query
 * or form parameters, send them through request and turn the returned bytes into beans through
 * parse. Read methods go through cached, which stores each parsed Entity as a serialized private
 * file named by a key built from the arguments. Write methods post and return a MyResult without
 * caching. The login uid and session cookie live in AppConfig; request sends the saved cookie and
 * replaces it whenever the server sets a new one.
 */
package com.lanvimex.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvimex.app.bean.BehaviorList;
import com.lanvimex.app.bean.BookItemList;
import com.lanvimex.app.bean.BooklistList;
import com.lanvimex.app.bean.BookshelfList;
import com.lanvimex.app.bean.DoubanBook;
import com.lanvimex.app.bean.Entity;
import com.lanvimex.app.bean.FriendList;
import com.lanvimex.app.bean.MyBookDetail;
import com.lanvimex.app.bean.MyBooklistDetail;
import com.lanvimex.app.bean.MyResult;
import com.lanvimex.app.bean.URLs;
import com.lanvimex.app.bean.User;
import com.lanvimex.app.common.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * 全局应用程序类：保存配置与登录信息、缓存数据，并访问服务端接口
 */
public class AppContext extends Application {

	/**
	 * Rows asked per page. getBookshelfList and getNewBook also pass pageIndex * PAGE_SIZE to the
	 * parser, e.g. page 2 gives 20.
	 */
	public static final int PAGE_SIZE = 10;

	private static final String CONF_LOGIN_UID = "user.uid";

	/**
	 * 检测网络是否可用
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available. With no active network the info
		// is null and the result is false.
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * 当前登录用户的编号，未登录为 0
	 */
	public int getLoginUid() {
		return StringUtils.toInt(getProperty(CONF_LOGIN_UID));
	}

	public boolean isLogin() {
		return getLoginUid() > 0;
	}

	public String getProperty(String key) {
		// Each call builds a new AppConfig, so every property read goes back to the config file.
		return AppConfig.getAppConfig(this).get(key);
	}

	public void setProperty(String key, String value) {
		AppConfig.getAppConfig(this).set(key, value);
	}

	public void removeProperty(String... key) {
		AppConfig.getAppConfig(this).remove(key);
	}

	/**
	 * 保存对象到应用的私有文件
	 */
	public boolean saveObject(Serializable ser, String file) {
		// openFileOutput in private mode replaces any earlier file of the same name. A write
		// failure is only printed and reported as false.
		try (ObjectOutputStream oos = new ObjectOutputStream(openFileOutput(file, MODE_PRIVATE))) {
			oos.writeObject(ser);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 读取 saveObject 保存的对象，不存在或读取失败时为 null
	 */
	public Serializable readObject(String file) {
		try (ObjectInputStream ois = new ObjectInputStream(openFileInput(file))) {
			return (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 用户登录：邮箱与密码；成功后保存登录用户编号，会话 cookie 由请求保存
	 */
	public MyResult loginVerify(String email, String pwd) throws AppException {
		return login(_post(URLs.LOGIN_VALIDATE_HTTP, "email", email, "pwd", pwd));
	}

	/**
	 * 第三方登录：登录类型与第三方授权令牌
	 */
	public MyResult loginAuth(String loginType, String accessToken) throws AppException {
		return login(_post(URLs.USER_LOGIN_AUTH, "login_type", loginType, "access_token", accessToken));
	}

	private MyResult login(InputStream result) throws AppException {
		// Only a result whose OK() is true stores its extra code as the login uid; a failed login
		// leaves the previous uid in place.
		MyResult res = parse(() -> MyResult.parse(result));
		if (res.OK())
			setProperty(CONF_LOGIN_UID, res.getExtraCode());
		return res;
	}

	public User getUserInfo(int hisuid, boolean isRefresh) throws AppException {
		return cached("user_" + hisuid, isRefresh, () -> User.parse(
				http_get(URLs.USER_INFORMATION, "uid", hisuid)));
	}

	public BehaviorList getUserBehavior(int uid, int pageIndex, boolean isRefresh) throws AppException {
		return cached("behavior_" + uid + "_" + pageIndex, isRefresh, () -> BehaviorList.parse(
				http_get(URLs.USER_BEHAVIOR_LIST, "uid", uid, "pageIndex", pageIndex, "pageSize", PAGE_SIZE)));
	}

	public BehaviorList getRecentTrends(int pageIndex, boolean isRefresh) throws AppException {
		return cached("recent_" + pageIndex, isRefresh, () -> BehaviorList.parse(
				http_get(URLs.RECENT_TREND_LIST, "pageIndex", pageIndex, "pageSize", PAGE_SIZE)));
	}

	public BehaviorList getMyTrends(int uid, int pageIndex, boolean isRefresh) throws AppException {
		return cached("timeline_" + uid + "_" + pageIndex, isRefresh, () -> BehaviorList.parse(
				http_get(URLs.USER_TIMELINE_LIST, "uid", uid, "pageIndex", pageIndex, "pageSize", PAGE_SIZE)));
	}

	public BookshelfList getBookshelfList(int uid, int pageIndex, boolean isRefresh) throws AppException {
		return cached("bookshelf_" + uid + "_" + pageIndex, isRefresh, () -> BookshelfList.parse(
				http_get(URLs.USER_BOOKSHELF_LIST, "uid", uid, "pageIndex", pageIndex, "pageSize", PAGE_SIZE),
				pageIndex * PAGE_SIZE));
	}

	public BookshelfList getNewBook(int catalog, int pageIndex, boolean isRefresh) throws AppException {
		return cached("newbook_" + catalog + "_" + pageIndex, isRefresh, () -> BookshelfList.parse(
				http_get(URLs.NEW_BOOK_LIST, "catalog", catalog, "pageIndex", pageIndex, "pageSize", PAGE_SIZE),
				pageIndex * PAGE_SIZE));
	}

	/**
	 * 书单列表：热门书单，或某用户关注、创建、参与的书单
	 */
	public BooklistList getBooklistList(int catalog, int uid, int pageIndex, boolean isRefresh) throws AppException {
		// catalog picks the endpoint, and any value other than the three user catalogs means the
		// hot list.
		String url = catalog == BooklistList.CATALOG_FOLLOWED_BOOKLIST ? URLs.USER_FOLLOWED_BOOKLIST_LIST
				: catalog == BooklistList.CATALOG_CREATED_BOOKLIST ? URLs.USER_CREATED_BOOKLIST_LIST
				: catalog == BooklistList.CATALOG_PART_BOOKLIST ? URLs.USER_PART_BOOKLIST_LIST
				: URLs.HOT_BOOKLIST_LIST;
		// Both catalog and uid go into the cache key, so the same page is cached separately per
		// user and catalog.
		return cached("booklists_" + catalog + "_" + uid + "_" + pageIndex, isRefresh, () -> BooklistList.parse(
				http_get(url, "uid", uid, "pageIndex", pageIndex, "pageSize", PAGE_SIZE)));
	}

	/**
	 * 好友列表：relation 为 FriendList.TYPE_FOLLOWER 时是关注的人，为 TYPE_FANS 时是粉丝
	 */
	public FriendList getFriendList(int uid, int relation, int pageIndex, boolean isRefresh) throws AppException {
		return cached("friends_" + uid + "_" + relation + "_" + pageIndex, isRefresh, () -> FriendList.parse(
				http_get(URLs.FRIENDS_LIST, "uid", uid, "relation", relation, "pageIndex", pageIndex, "pageSize", PAGE_SIZE)));
	}

	public MyResult followUser(int uid, int hisuid) throws AppException {
		return result(_post(URLs.FOLLOW_USER, "uid", uid, "hisuid", hisuid));
	}

	public MyResult unfollowUser(int uid, int hisuid) throws AppException {
		return result(_post(URLs.UNFOLLOW_USER, "uid", uid, "hisuid", hisuid));
	}

	/**
	 * 书单详情，书单中的书每页 20 本
	 */
	public MyBooklistDetail getBooklistDetail(int booklist_id, int pageIndex, boolean isRefresh) throws AppException {
		return cached("booklist_" + booklist_id + "_" + pageIndex, isRefresh, () -> MyBooklistDetail.parse(
				http_get(URLs.BOOKLIST_DETAIL, "id", booklist_id, "pageIndex", pageIndex, "pageSize", 20)));
	}

	public BookItemList SearchDouban(int catalog, String content, int pageIndex, int pageSize) throws AppException {
		// Search results are not cached. The request runs before parse, so connection failures
		// come straight from request.
		InputStream is = http_get(URLs.SEARCH_DOUBAN_BOOK_LIST, "catalog", catalog, "content", content,
				"pageIndex", pageIndex, "pageSize", pageSize);
		return parse(() -> BookItemList.parse(is));
	}

	public MyResult followBooklist(int uid, int booklist_id) throws AppException {
		return result(_post(URLs.FOLLOW_BOOKLIST, "uid", uid, "booklist_id", booklist_id));
	}

	public MyResult unfollowBooklist(int uid, int booklist_id) throws AppException {
		return result(_post(URLs.UNFOLLOW_BOOKLIST, "uid", uid, "booklist_id", booklist_id));
	}

	/**
	 * 评论书单中的一本书
	 */
	public MyResult pubComment(int uid, int booklistitem_id, String content, int catalog) throws AppException {
		return result(_post(URLs.COMMENT_PUB, "uid", uid, "item_id", booklistitem_id, "content", content, "catalog", catalog));
	}

	public MyResult delComment(int uid, int reply_id, int booklistitem_id) throws AppException {
		return result(_post(URLs.COMMENT_DELETE, "uid", uid, "reply_id", reply_id, "item_id", booklistitem_id));
	}

	/**
	 * 从书单中移除自己推荐的书
	 */
	public MyResult delBooklistItem(int uid, int booklistitem_id) throws AppException {
		return result(_post(URLs.BOOKLISTITEM_DELETE, "uid", uid, "item_id", booklistitem_id));
	}

	public MyResult addFavorite(int uid, int book_id) throws AppException {
		return result(_post(URLs.FAVORITE_ADD, "uid", uid, "book_id", book_id));
	}

	public MyResult delFavorite(int uid, int book_id) throws AppException {
		return result(_post(URLs.FAVORITE_DELETE, "uid", uid, "book_id", book_id));
	}

	public MyResult addVote(int uid, int booklistitem_id, int booklist_id, int book_id, int item_uid) throws AppException {
		return result(_post(URLs.VOTE_ADD, "uid", uid, "item_id", booklistitem_id, "booklist_id", booklist_id,
				"book_id", book_id, "item_uid", item_uid));
	}

	public MyBookDetail getBookDetail(int book_id, boolean isRefresh) throws AppException {
		return cached("book_" + book_id, isRefresh, () -> MyBookDetail.parse(
				http_get(URLs.BOOK_DETAIL, "id", book_id)));
	}

	public DoubanBook getDoubanBookBySubject(String subject_id, boolean isRefresh) throws AppException {
		// subject_id is joined to the path as given; only query parameters pass through encode.
		return cached("douban_" + subject_id, isRefresh, () -> DoubanBook.parse(
				http_get(URLs.GET_DOUBAN_BOOK_BY_SUBJECT + "/" + subject_id)));
	}

	public DoubanBook getDoubanBookByIsbn(String isbn) throws AppException {
		// Not cached: every ISBN lookup is a fresh request.
		InputStream is = http_get(URLs.GET_DOUBAN_BOOK_BY_ISBN + "/" + isbn);
		return parse(() -> DoubanBook.parse(is));
	}

	/**
	 * 把豆瓣图书保存到服务端，返回结果的 extra_code 是本地图书编号
	 */
	public MyResult saveDoubanBook(String subject_id, boolean isRefresh) throws AppException {
		return result(_post(URLs.SAVE_DOUBAN_BOOK, "subject_id", subject_id));
	}

	/**
	 * 豆瓣书评全文，放在结果的 error_message 中
	 */
	public MyResult getDoubanBookComment(String comment_uri, boolean isRefresh) throws AppException {
		// Unlike the other reads, this GET is not cached and is parsed as a MyResult.
		return result(http_get(URLs.GET_DOUBAN_COMMENT, "uri", comment_uri));
	}

	public MyResult addBookResult(int uid, int booklist_id, int book_id, String content) throws AppException {
		return result(_post(URLs.ADD_TO_BOOKLIST, "uid", uid, "booklist_id", booklist_id, "book_id", book_id, "content", content));
	}

	public MyResult updateRecomment(int uid, int booklist_id, int book_id, String content) throws AppException {
		return result(_post(URLs.UPDATE_RECOMMENT, "uid", uid, "booklist_id", booklist_id, "book_id", book_id, "content", content));
	}

	public MyResult scanFavorite(int uid, String subject_id) throws AppException {
		return result(_post(URLs.SCAN_FAVORITE, "uid", uid, "subject_id", subject_id));
	}

	public MyResult pubBooklist(int uid, String title, String content) throws AppException {
		return result(_post(URLs.BOOKLIST_PUB, "uid", uid, "title", title, "content", content));
	}

	public MyResult updateBooklist(int uid, int booklist_id, String title, String content) throws AppException {
		return result(_post(URLs.BOOKLIST_UPDATE, "uid", uid, "booklist_id", booklist_id, "title", title, "content", content));
	}

	private interface Parser<T> {
		/**
		 * Declares IOException and AppException so the lambdas passed to parse and cached may
		 * throw them.
		 */
		T parse() throws IOException, AppException;
	}

	private static <T> T parse(Parser<T> parser) throws AppException {
		try {
			// An AppException from the parser, or from a request made inside it, passes through
			// unchanged. IOException becomes TYPE_IO, and any RuntimeException raised while
			// reading becomes TYPE_JSON.
			return parser.parse();
		} catch (IOException e) {
			throw AppException.io(e);
		} catch (RuntimeException e) {
			throw AppException.json(e);
		}
	}

	private static MyResult result(InputStream is) throws AppException {
		return parse(() -> MyResult.parse(is));
	}

	/**
	 * 非刷新或无网络时先读缓存；没有缓存时请求服务端，并把结果按缓存键保存
	 */
	@SuppressWarnings("unchecked")
	private <T extends Entity> T cached(String key, boolean isRefresh, Parser<T> parser) throws AppException {
		// With isRefresh false, or true but offline, a saved copy is returned if there is one. For
		// example, getRecentTrends(0, false) returns the file recent_0 without any request. Online
		// with isRefresh true, it always fetches.
		if (!isRefresh || !isNetworkConnected()) {
			T obj = (T) readObject(key);
			if (obj != null)
				return obj;
		}
		// On a cache miss while offline, the request inside the parser throws
		// AppException.network, so the caller gets an error rather than empty data.
		T obj = parse(parser);
		// The key is set on the object and the object is saved under it. A failed save is ignored
		// and the fresh object is still returned.
		obj.setCacheKey(key);
		saveObject(obj, key);
		return obj;
	}

	private InputStream http_get(String url, Object... params) throws AppException {
		String query = encode(params);
		// With no parameters the URL is kept as is, without a trailing question mark.
		return request(query.isEmpty() ? url : url + "?" + query, null);
	}

	private InputStream _post(String url, Object... params) throws AppException {
		// The form string is never null here, even when empty, and that is what makes request send
		// a POST.
		return request(url, encode(params));
	}

	private static String encode(Object... params) throws AppException {
		StringBuilder sb = new StringBuilder();
		try {
			// params alternate name and value, so an even count is required. ("uid", 5, "content",
			// "a b") gives uid=5&content=a+b. Names are written as is; values go through
			// String.valueOf, so null becomes the text null, and are URL-encoded as UTF-8.
			for (int i = 0; i < params.length; i += 2) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
		} catch (IOException e) {
			throw AppException.io(e);
		}
		return sb.toString();
	}

	/**
	 * 发送请求：带上保存的会话 cookie，保存服务端新发的 cookie；form 为 null 时是 GET，否则 POST
	 */
	private InputStream request(String url, String form) throws AppException {
		// With no active network it fails fast, as a network error with no cause, before any
		// connection is opened.
		if (!isNetworkConnected())
			throw AppException.network(null);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each wait up to 20 s; a timeout is an IOException and is
			// reported as TYPE_IO.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			String cookie = getProperty("cookie");
			if (!StringUtils.isEmpty(cookie))
				conn.setRequestProperty("Cookie", cookie);
			// A non-null form makes this a form-encoded POST. The body must be written before
			// getResponseCode sends the request.
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream os = conn.getOutputStream()) {
					os.write(form.getBytes("UTF-8"));
				}
			}
			int code = conn.getResponseCode();
			// Any status other than 200, other 2xx codes included, is thrown as an HTTP error
			// carrying the code. AppException is not an IOException, so the catches below let it
			// through.
			if (code != HttpURLConnection.HTTP_OK)
				throw AppException.http(code);
			String setCookie = conn.getHeaderField("Set-Cookie");
			if (setCookie != null)
				setProperty("cookie", setCookie.split(";")[0]);
			try (InputStream is = conn.getInputStream()) {
				// The body is read fully into memory, so the connection stream can close here
				// while callers still get a stream to parse.
				return new ByteArrayInputStream(is.readAllBytes());
			}
		} catch (UnknownHostException | ConnectException e) {
			throw AppException.network(e);
		} catch (IOException e) {
			throw AppException.io(e);
		}
	}
}
