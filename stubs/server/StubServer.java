/*
 * Stand-in servers for this machine, not the real services. One JDK-only program that answers, by the
 * Host header, on 127.0.0.1:80 (http) and :443 (https, self-signed certificate in stub.p12):
 *   www.booklist-app.example  the app's own backend: every URL of URLs.java the app calls, plus the
 *                             cover and face images its data names (plain solid PNGs)
 *   api.douban.com            the book service: a book by subject id or by ISBN
 *   www.douban.com, graph.qq.com, api.weibo.com
 *                             plain sign-in providers: authorize redirects to the redirect_uri with a
 *                             fresh code, token trades that code once for a fresh token; QQ's
 *                             statuses/update.json and upload.json record what was shared
 * State lives in memory, loaded from seed.txt; GET /__reset on the backend loads it again.
 * Run: java stubs/server/StubServer.java stubs/server/seed.txt   (hosts mapped by stubs/hosts)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	static final String IMG = "http://www.booklist-app.example/img/";
	static final SecureRandom RANDOM = new SecureRandom();

	static class User { int id; String email, pwd, name, location, summary, joined, lastLogin; int logins; }
	static class Book { int id; String subject, isbn, title, authors, publisher, pubdate, rating, keywords, summary; }
	static class Booklist { int id, owner, views; String title, keywords, descs, created, updated; }
	static class Item { int id, booklist, book, user; String comment, time; }
	static class Reply { int id, item, user; String content, time; }
	static class Review { String subject, title, author, uri, rating, text; }
	/** An activity: kind is follow_user, follow_booklist, create_booklist, add_book or comment. */
	static class Event { int id, user, target, item; String kind, time; }

	static Path seed;
	static Map<Integer, User> users;
	static List<Book> books;
	static Map<Integer, Booklist> booklists;
	static Map<Integer, Item> items;
	static Map<Integer, Reply> replies;
	static List<Review> reviews;
	static List<Event> events;
	static Set<String> follows, fbls, favs, votes;
	static Map<String, Integer> accounts;// provider:account -> user
	static Map<String, Integer> sessions;
	static Map<String, String> codes, tokens;// code or token -> provider:account
	static Map<String, List<Map<String, Object>>> shared;// provider:account -> statuses
	static int nextId;

	public static void main(String[] args) throws Exception {
		seed = Path.of(args[0]);
		load();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", StubServer::handle);
		http.start();
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(seed.resolveSibling("stub.p12").toFile()), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sc));
		https.createContext("/", StubServer::handle);
		https.start();
		System.out.println("stand-ins listening on 127.0.0.1:80 and :443");
	}

	static synchronized void load() throws Exception {
		users = new TreeMap<>(); books = new ArrayList<>(); booklists = new TreeMap<>(); items = new TreeMap<>();
		replies = new TreeMap<>(); reviews = new ArrayList<>(); events = new ArrayList<>();
		follows = new LinkedHashSet<>(); fbls = new LinkedHashSet<>(); favs = new LinkedHashSet<>(); votes = new HashSet<>();
		accounts = new HashMap<>(); sessions = new HashMap<>(); codes = new HashMap<>(); tokens = new HashMap<>();
		shared = new HashMap<>();
		nextId = 100;
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "user": User u = new User(); u.id = i(f[1]); u.email = f[2]; u.pwd = f[3]; u.name = f[4];
				u.location = f[5]; u.summary = f[6]; u.joined = f[7]; u.lastLogin = f[8]; users.put(u.id, u); break;
			case "account": accounts.put(f[1] + ":" + f[2], i(f[3])); break;
			case "book": Book b = new Book(); b.id = i(f[1]); b.subject = f[2]; b.isbn = f[3]; b.title = f[4];
				b.authors = f[5]; b.publisher = f[6]; b.pubdate = f[7]; b.rating = f[8]; b.keywords = f[9];
				b.summary = f[10]; books.add(b); break;
			case "booklist": Booklist l = new Booklist(); l.id = i(f[1]); l.owner = i(f[2]); l.title = f[3];
				l.keywords = f[4]; l.descs = f[5]; l.views = i(f[6]); l.created = l.updated = f[7];
				booklists.put(l.id, l); event("create_booklist", l.owner, l.id, 0, l.created); break;
			case "item": Item it = new Item(); it.id = i(f[1]); it.booklist = i(f[2]); it.book = i(f[3]);
				it.user = i(f[4]); it.comment = f[5]; it.time = f[6]; items.put(it.id, it);
				booklists.get(it.booklist).updated = it.time; event("add_book", it.user, it.booklist, it.id, it.time); break;
			case "reply": Reply r = new Reply(); r.id = i(f[1]); r.item = i(f[2]); r.user = i(f[3]); r.content = f[4];
				r.time = f[5]; replies.put(r.id, r); event("comment", r.user, items.get(r.item).booklist, r.item, r.time); break;
			case "follow": follows.add(f[1] + ":" + f[2]); event("follow_user", i(f[1]), i(f[2]), 0, f[3]); break;
			case "fbl": fbls.add(f[1] + ":" + f[2]); event("follow_booklist", i(f[1]), i(f[2]), 0, f[3]); break;
			case "fav": favs.add(f[1] + ":" + f[2]); break;
			case "vote": votes.add(f[1] + ":" + f[2]); break;
			case "review": Review v = new Review(); v.subject = f[1]; v.title = f[2]; v.author = f[3]; v.uri = f[4];
				v.rating = f[5]; v.text = f[6]; reviews.add(v); break;
			}
		}
		events.sort(Comparator.comparing((Event e) -> e.time).reversed());
	}

	static int i(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String fresh() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
	}

	static void event(String kind, int user, int target, int item, String time) {
		Event e = new Event();
		e.id = ++nextId; e.kind = kind; e.user = user; e.target = target; e.item = item; e.time = time;
		events.add(0, e);
	}

	// ---------------------------------------------------------------- HTTP

	static class Req {
		HttpExchange ex;
		String host, path, method;
		Map<String, String> p = new HashMap<>();
		byte[] pic;

		String s(String k) { return p.getOrDefault(k, ""); }
		int n(String k) { return i(s(k)); }
	}

	static class Res {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		Map<String, String> headers = new HashMap<>();
	}

	static void handle(HttpExchange ex) {
		Res res;
		try {
			Req r = parse(ex);
			synchronized (StubServer.class) {
				res = route(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = text(500, String.valueOf(e));
		}
		try {
			res.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
			ex.getResponseHeaders().add("Content-Type", res.type);
			ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
			ex.getResponseBody().write(res.body);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static Req parse(HttpExchange ex) throws Exception {
		Req r = new Req();
		r.ex = ex;
		r.method = ex.getRequestMethod();
		r.host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		java.net.URI uri = ex.getRequestURI();// a target such as //api/friends reads as authority "api"
		r.path = ((uri.getRawAuthority() == null ? "" : "/" + uri.getRawAuthority()) + uri.getRawPath()).replaceAll("/+", "/");
		form(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data"))
			multipart(body, type.substring(type.indexOf("boundary=") + 9), r);
		else
			form(new String(body, StandardCharsets.UTF_8), r.p);
		return r;
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static void multipart(byte[] body, String boundary, Req r) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : s.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
			String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename="))
				r.pic = value.getBytes(StandardCharsets.ISO_8859_1);
			else
				r.p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	static Res route(Req r) throws Exception {
		switch (r.host) {
		case "www.booklist-app.example": return backend(r);
		case "api.douban.com": return bookService(r);
		case "www.douban.com": return provider(r, "douban", "/service/auth2/auth", "/service/auth2/token");
		case "graph.qq.com":
			if (r.path.startsWith("/oauth2.0/statuses/"))
				return qqShare(r);
			return provider(r, "qq", "/oauth2.0/authorize", "/oauth2.0/token");
		case "api.weibo.com": return provider(r, "weibo", "/oauth2/authorize", "/oauth2/access_token");
		}
		return text(404, "unknown host " + r.host);
	}

	static Res text(int code, String s) {
		Res res = new Res();
		res.code = code;
		res.type = "text/plain; charset=utf-8";
		res.body = s.getBytes(StandardCharsets.UTF_8);
		return res;
	}

	static Res json(Object o) {
		Res res = new Res();
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		res.body = sb.toString().getBytes(StandardCharsets.UTF_8);
		return res;
	}

	/** JSON text with every non-ASCII character escaped, so any reader charset reads it alike. */
	static void write(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object v : (Collection<?>) o) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, v);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	/** The result shape MyResult.parse reads. */
	static Res result(int code, String message, Object extra) {
		return json(obj("error_code", code, "error_message", message, "extra_code", extra == null ? "" : String.valueOf(extra)));
	}

	static <T> List<T> page(List<T> list, Req r) {
		int size = r.n("pageSize") > 0 ? r.n("pageSize") : 10;
		int from = Math.min(list.size(), r.n("pageIndex") * size);
		return list.subList(from, Math.min(list.size(), from + size));
	}

	// ---------------------------------------------------------------- the app's backend

	static Res backend(Req r) throws Exception {
		if (r.path.startsWith("/img/"))
			return png(r.path.substring(5));
		int me = me(r);
		switch (r.path) {
		case "/__reset": load(); return text(200, "reset");
		case "/action/api/login_validate":
			for (User u : users.values()) {
				if (u.email.equalsIgnoreCase(r.s("email")) && u.pwd.equals(r.s("pwd")))
					return login(u);
			}
			return result(0, "邮箱或密码错误", null);
		case "/": {
			String account = tokens.get(r.s("access_token"));
			if (account == null || !account.startsWith(r.s("login_type") + ":"))
				return result(0, "第三方授权无效，请重新授权", null);
			Integer uid = accounts.get(account);
			if (uid == null) {
				User u = new User();
				u.id = users.size() + 1; u.email = account + "@booklist.example"; u.pwd = fresh();
				u.name = r.s("login_type") + "用户" + u.id; u.location = ""; u.summary = ""; u.joined = u.lastLogin = now();
				users.put(u.id, u);
				accounts.put(account, uid = u.id);
			}
			return login(users.get(uid));
		}
		case "/api/user/show": {
			User u = users.get(r.n("uid"));
			return u == null ? text(404, "no such user") : json(user(u, me));
		}
		case "/api/user/behavior":
			return json(page(events.stream().filter(e -> e.user == r.n("uid")).collect(Collectors.toList()), r)
					.stream().map(StubServer::recent).collect(Collectors.toList()));
		case "/api/recent":
			return json(page(events, r).stream().map(StubServer::recent).collect(Collectors.toList()));
		case "/api/user/timeline":
			return json(page(events.stream().filter(e -> e.user == r.n("uid") || follows.contains(r.n("uid") + ":" + e.user)
					|| !e.kind.equals("follow_user") && (booklists.get(e.target).owner == r.n("uid")
					|| fbls.contains(r.n("uid") + ":" + e.target))).collect(Collectors.toList()), r)
					.stream().map(e -> timeline(e, r.n("uid"))).collect(Collectors.toList()));
		case "/api/user/bookshelf":
			return json(page(shelves(books.stream().filter(b -> favs.contains(r.n("uid") + ":" + b.id))
					.collect(Collectors.toList())), r));
		case "/api/newbook":
			return json(page(shelves(books.stream().filter(b -> b.id > 0)
					.sorted(Comparator.comparing((Book b) -> b.pubdate).reversed()).collect(Collectors.toList())), r));
		case "/api/booklist/hot":
			return booklists(booklists.values().stream()
					.sorted(Comparator.comparing((Booklist l) -> followers(l)).thenComparing(l -> l.views).reversed()), r);
		case "/api/user/cbl":
			return booklists(booklists.values().stream().filter(l -> l.owner == r.n("uid")), r);
		case "/api/user/fbl":
			return booklists(booklists.values().stream().filter(l -> fbls.contains(r.n("uid") + ":" + l.id)), r);
		case "/api/user/pbl":
			return booklists(booklists.values().stream().filter(l -> l.owner != r.n("uid")
					&& items.values().stream().anyMatch(it -> it.booklist == l.id && it.user == r.n("uid"))), r);
		case "/api/friends": {
			int uid = r.n("uid");
			return json(page(users.values().stream().filter(u -> r.n("relation") == 2 ? follows.contains(u.id + ":" + uid)
					: follows.contains(uid + ":" + u.id)).collect(Collectors.toList()), r)
					.stream().map(u -> user(u, me)).collect(Collectors.toList()));
		}
		case "/api/booklist/show": {
			Booklist l = booklists.get(r.n("id"));
			if (l == null)
				return text(404, "no such booklist");
			l.views++;
			return json(booklistDetail(l, me, r));
		}
		case "/api/searchdouban": {
			String q = r.s("content").trim().toLowerCase();
			return json(page(books.stream().filter(b -> !q.isEmpty() && (b.title + b.authors + b.isbn).toLowerCase().contains(q))
					.collect(Collectors.toList()), r).stream().map(b -> obj("id", b.subject, "book_title", b.title,
					"book_author", b.authors, "book_publisher", b.publisher, "book_pubdate", b.pubdate, "book_isbn", b.isbn,
					"book_rating", b.rating, "book_image_url", cover(b))).collect(Collectors.toList()));
		}
		case "/api/book/show": {
			Book b = book(r.n("id"));
			if (b == null)
				return text(404, "no such book");
			return json(obj("id", String.valueOf(b.id), "title", b.title, "author", b.authors, "publisher", b.publisher,
					"pubdate", b.pubdate, "image_url_m", cover(b), "isbn", b.isbn, "rating", b.rating, "summary", b.summary,
					"keywords", b.keywords, "collection_status", favs.contains(me + ":" + b.id), "subject_id", b.subject,
					"comments", reviews.stream().filter(v -> v.subject.equals(b.subject)).map(v -> obj("title", v.title,
							"summary", v.text.substring(0, Math.min(30, v.text.length())) + "…", "author", v.author,
							"author_uri", "", "author_image", IMG + "face_" + v.author.hashCode() + ".png", "com_uri", v.uri,
							"rating", v.rating)).collect(Collectors.toList())));
		}
		case "/api/doubanreview":
			for (Review v : reviews) {
				if (v.uri.equals(r.s("uri")))
					return result(1, v.text, null);
			}
			return result(0, "书评不存在", null);
		case "/api/savedoubanbook": {
			Book b = saved(r.s("subject_id"));
			return b == null ? result(0, "豆瓣没有这本书", null) : result(1, "保存成功", b.id);
		}
		}
		if (me == 0)
			return result(0, "请先登录", null);
		return write(r, me);
	}

	/** The calls that change data; all act as the session's user. */
	static Res write(Req r, int me) {
		switch (r.path) {
		case "/api/user/follow":
			if (r.n("hisuid") == me || !users.containsKey(r.n("hisuid")))
				return result(0, "不能关注该用户", null);
			if (follows.add(me + ":" + r.n("hisuid")))
				event("follow_user", me, r.n("hisuid"), 0, now());
			return result(1, "关注成功", null);
		case "/api/user/unfollow":
			follows.remove(me + ":" + r.n("hisuid"));
			return result(1, "已取消关注", null);
		case "/api/booklist/follow":
			if (!booklists.containsKey(r.n("booklist_id")))
				return result(0, "书单不存在", null);
			if (fbls.add(me + ":" + r.n("booklist_id")))
				event("follow_booklist", me, r.n("booklist_id"), 0, now());
			return result(1, "关注成功", null);
		case "/api/booklist/unfollow":
			fbls.remove(me + ":" + r.n("booklist_id"));
			return result(1, "已取消关注", null);
		case "/api/book/favorite":
			if (book(r.n("book_id")) == null)
				return result(0, "图书不存在", null);
			favs.add(me + ":" + r.n("book_id"));
			return result(1, "收藏成功", null);
		case "/api/book/unfavorite":
			favs.remove(me + ":" + r.n("book_id"));
			return result(1, "已取消收藏", null);
		case "/api/scanfavorite": {
			Book b = saved(r.s("subject_id"));
			if (b == null)
				return result(0, "豆瓣没有这本书", null);
			favs.add(me + ":" + b.id);
			return result(1, "收藏成功", null);
		}
		case "/api/book/vote":
			if (!items.containsKey(r.n("item_id")))
				return result(0, "推荐不存在", null);
			if (!votes.add(me + ":" + r.n("item_id")))
				return result(0, "你已经赞过了", null);
			return result(1, "赞成功", null);
		case "/api/comment_pub": {
			Item it = items.get(r.n("item_id"));
			if (it == null || r.s("content").isBlank())
				return result(0, "评论失败", null);
			Reply reply = new Reply();
			reply.id = ++nextId; reply.item = it.id; reply.user = me; reply.content = r.s("content"); reply.time = now();
			replies.put(reply.id, reply);
			event("comment", me, it.booklist, it.id, reply.time);
			return result(1, "评论成功", null);
		}
		case "/api/comment_delete": {
			Reply reply = replies.get(r.n("reply_id"));
			if (reply == null || (reply.user != me && items.get(reply.item).user != me))
				return result(0, "不能删除这条评论", null);
			replies.remove(reply.id);
			return result(1, "删除成功", null);
		}
		case "/api/addtobooklist": {
			Booklist l = booklists.get(r.n("booklist_id"));
			if (l == null || book(r.n("book_id")) == null)
				return result(0, "书单或图书不存在", null);
			if (myItem(l.id, r.n("book_id"), me) != null)
				return result(0, "你已推荐过这本书", null);
			Item it = new Item();
			it.id = ++nextId; it.booklist = l.id; it.book = r.n("book_id"); it.user = me; it.comment = r.s("content");
			it.time = l.updated = now();
			items.put(it.id, it);
			event("add_book", me, l.id, it.id, it.time);
			return result(1, "推荐成功", null);
		}
		case "/api/update_recomment": {
			Item it = myItem(r.n("booklist_id"), r.n("book_id"), me);
			if (it == null)
				return result(0, "没有找到你的推荐", null);
			it.comment = r.s("content");
			it.time = now();
			return result(1, "推荐语已更新", null);
		}
		case "/api/booklistitem_delete": {
			Item it = items.get(r.n("item_id"));
			if (it == null || it.user != me)
				return result(0, "只能移除自己推荐的书", null);
			items.remove(it.id);
			replies.values().removeIf(x -> x.item == it.id);
			events.removeIf(e -> e.item == it.id);
			return result(1, "已从书单移除", null);
		}
		case "/api/booklist_pub": {
			if (r.s("title").isBlank())
				return result(0, "请输入书单名称", null);
			Booklist l = new Booklist();
			l.id = booklists.keySet().stream().mapToInt(x -> x).max().orElse(0) + 1; l.owner = me; l.title = r.s("title");
			l.keywords = ""; l.descs = r.s("content"); l.created = l.updated = now();
			booklists.put(l.id, l);
			event("create_booklist", me, l.id, 0, l.created);
			return result(1, "书单发布成功", l.id);
		}
		case "/api/booklist_update": {
			Booklist l = booklists.get(r.n("booklist_id"));
			if (l == null || l.owner != me)
				return result(0, "只能修改自己的书单", null);
			l.title = r.s("title");
			l.descs = r.s("content");
			l.updated = now();
			return result(1, "书单修改成功", null);
		}
		}
		return text(404, "no such call " + r.path);
	}

	static int me(Req r) {
		String cookie = String.valueOf(r.ex.getRequestHeaders().getFirst("Cookie"));
		for (String c : cookie.split(";\\s*")) {
			if (c.startsWith("sid="))
				return sessions.getOrDefault(c.substring(4), 0);
		}
		return 0;
	}

	static Res login(User u) {
		String sid = fresh();
		sessions.put(sid, u.id);
		u.logins++;
		u.lastLogin = now();
		Res res = result(1, "登录成功", u.id);
		res.headers.put("Set-Cookie", "sid=" + sid + "; Path=/");
		return res;
	}

	static Book book(int id) {
		return id == 0 ? null : books.stream().filter(b -> b.id == id).findFirst().orElse(null);
	}

	static Book subject(String subject) {
		return books.stream().filter(b -> b.subject.equals(subject)).findFirst().orElse(null);
	}

	/** The book service's book, saved to the backend (given a local id) if it is not yet. */
	static Book saved(String subject) {
		Book b = subject(subject);
		if (b != null && b.id == 0)
			b.id = books.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
		return b;
	}

	static Item myItem(int booklist, int book, int user) {
		return items.values().stream().filter(it -> it.booklist == booklist && it.book == book && it.user == user)
				.findFirst().orElse(null);
	}

	static String cover(Book b) {
		return IMG + "cover_" + b.subject + ".png";
	}

	static String face(int uid) {
		return IMG + "face_" + uid + ".png";
	}

	static long followers(Booklist l) {
		return fbls.stream().filter(f -> f.endsWith(":" + l.id)).count();
	}

	static Map<String, Object> user(User u, int me) {
		long votesGiven = votes.stream().filter(v -> v.startsWith(u.id + ":")).count();
		long votesGot = votes.stream().filter(v -> items.get(i(v.split(":")[1])) != null
				&& items.get(i(v.split(":")[1])).user == u.id).count();
		return obj("id", u.id, "email", u.email, "nickname", u.name, "location", u.location, "summary", u.summary,
				"avatar_remote", face(u.id), "create_time", u.joined,
				"favorite_count", favs.stream().filter(f -> f.startsWith(u.id + ":")).count(),
				"friends_count", follows.stream().filter(f -> f.startsWith(u.id + ":")).count(),
				"followers_count", follows.stream().filter(f -> f.endsWith(":" + u.id)).count(),
				"fbl_count", fbls.stream().filter(f -> f.startsWith(u.id + ":")).count(),
				"cbl_count", booklists.values().stream().filter(l -> l.owner == u.id).count(),
				"pbl_count", booklists.values().stream().filter(l -> l.owner != u.id
						&& items.values().stream().anyMatch(it -> it.booklist == l.id && it.user == u.id)).count(),
				"vote_up_count", votesGiven, "be_voted_count", votesGot, "login_count", u.logins,
				"last_login_time", u.lastLogin, "follow_status", follows.contains(me + ":" + u.id));
	}

	static Map<String, Object> cover(Item it) {
		Book b = book(it.book);
		return obj("book_id", b.id, "book_title", b.title, "book_image_url", cover(b), "book_rating", b.rating);
	}

	static List<Item> itemsOf(Booklist l) {
		return items.values().stream().filter(it -> it.booklist == l.id).collect(Collectors.toList());
	}

	static Res booklists(java.util.stream.Stream<Booklist> stream, Req r) {
		return json(page(stream.collect(Collectors.toList()), r).stream().map(l -> {
			Map<String, Object> m = booklistHead(l);
			m.put("booklistitems", itemsOf(l).stream().map(StubServer::cover).collect(Collectors.toList()));
			m.put("contributors", itemsOf(l).stream().map(it -> it.user).distinct().map(uid -> obj("user_id",
					String.valueOf(uid), "user_name", users.get(uid).name, "user_avatar", face(uid))).collect(Collectors.toList()));
			return m;
		}).collect(Collectors.toList()));
	}

	static Map<String, Object> booklistHead(Booklist l) {
		List<Item> its = itemsOf(l);
		User owner = users.get(l.owner);
		return obj("id", String.valueOf(l.id), "title", l.title, "keywords", l.keywords, "descs", l.descs,
				"user_id", String.valueOf(l.owner), "user_name", owner.name, "user_avatar", face(l.owner),
				"books_count", String.valueOf(its.size()), "views_count", String.valueOf(l.views),
				"followers_count", String.valueOf(followers(l)),
				"comments_count", String.valueOf(replies.values().stream().filter(x -> its.contains(items.get(x.item))).count()),
				"vote_up_count", String.valueOf(votes.stream().filter(v -> its.contains(items.get(i(v.split(":")[1])))).count()),
				"create_time", l.created, "update_time", l.updated);
	}

	static Map<String, Object> booklistDetail(Booklist l, int me, Req r) {
		Map<String, Object> m = booklistHead(l);
		m.put("follow_status", fbls.contains(me + ":" + l.id));
		m.put("replys", List.of());
		m.put("booklistitems", page(itemsOf(l), r).stream().map(it -> {
			Book b = book(it.book);
			User u = users.get(it.user);
			List<Map<String, Object>> rs = replies.values().stream().filter(x -> x.item == it.id).map(x -> obj(
					"id", String.valueOf(x.id), "user_id", x.user, "user_name", users.get(x.user).name,
					"user_avatar", face(x.user), "content", x.content, "create_time", x.time)).collect(Collectors.toList());
			return obj("id", String.valueOf(it.id), "book_id", b.id, "book_title", b.title, "book_image_url", cover(b),
					"book_rating", b.rating, "subject_id", b.subject, "user_id", it.user, "user_name", u.name,
					"user_avatar", face(it.user), "user_summary", u.summary, "user_comment", it.comment,
					"comments_count", rs.size(), "vote", votes.stream().filter(v -> v.endsWith(":" + it.id)).count(),
					"update_time", it.time, "collection_status", favs.contains(me + ":" + b.id), "replys", rs);
		}).collect(Collectors.toList()));
		return m;
	}

	/** Books in shelves of three, the shape BookshelfList.parse reads. */
	static List<List<Map<String, Object>>> shelves(List<Book> list) {
		List<List<Map<String, Object>>> shelves = new ArrayList<>();
		for (int k = 0; k < list.size(); k += 3)
			shelves.add(list.subList(k, Math.min(list.size(), k + 3)).stream().map(b -> obj("book_id", b.id,
					"book_title", b.title, "book_image_url", cover(b), "book_rating", b.rating)).collect(Collectors.toList()));
		return shelves;
	}

	/**
	 * One activity in the shape BehaviorList.parse reads. The recent list (and a user's activity) numbers the
	 * kinds 0 follow user, 2 follow book list, 4 new book list, 5 book added, 8 comment.
	 */
	static Map<String, Object> recent(Event e) {
		return activity(e, e.kind.equals("follow_user") ? "0" : e.kind.equals("follow_booklist") ? "2"
				: e.kind.equals("create_booklist") ? "4" : e.kind.equals("add_book") ? "5" : "8", false);
	}

	/**
	 * The timeline of a user (event_type set) numbers them 0 follow user, 1 follow book list, 4 new book list;
	 * a book added is 2 in the user's own list, 3 in a list the user follows, else 6; a comment is 7.
	 */
	static Map<String, Object> timeline(Event e, int uid) {
		String type = e.kind.equals("follow_user") ? "0" : e.kind.equals("follow_booklist") ? "1"
				: e.kind.equals("create_booklist") ? "4" : e.kind.equals("comment") ? "7"
				: booklists.get(e.target).owner == uid ? "2" : fbls.contains(uid + ":" + e.target) ? "3" : "6";
		return activity(e, type, true);
	}

	static Map<String, Object> activity(Event e, String type, boolean timeline) {
		User u = users.get(e.user);
		Map<String, Object> m = obj("id", String.valueOf(e.id), "user_id", e.user, "user_name", u.name,
				"user_avatar", face(e.user), "time", e.time);
		if (timeline)
			m.put("event_type", "timeline");
		m.put("action_type", type);
		if (e.kind.equals("follow_user")) {
			m.putAll(obj("action", "关注了", "target_id", e.target, "target_title", users.get(e.target).name));
			return m;
		}
		Booklist l = booklists.get(e.target);
		if (e.kind.equals("follow_booklist") || e.kind.equals("create_booklist")) {
			m.putAll(obj("action", e.kind.equals("follow_booklist") ? "关注了书单" : "创建了书单", "target_id", l.id,
					"target_title", "《" + l.title + "》",
					"booklistitems", itemsOf(l).stream().map(StubServer::cover).collect(Collectors.toList())));
			return m;
		}
		Book b = book(items.get(e.item).book);
		m.putAll(obj("action", e.kind.equals("add_book") ? "推荐了" : "评论了",
				"target_id", b.id, "target_title", b.title, "target_img_url", cover(b), "target_pid", l.id,
				"target_ptitle", l.title));
		return m;
	}

	/** A plain solid picture, its colour taken from its name. */
	static Res png(String name) throws Exception {
		BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 80; y++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		Res res = new Res();
		res.type = "image/png";
		res.body = bos.toByteArray();
		return res;
	}

	// ---------------------------------------------------------------- the book service

	static Res bookService(Req r) {
		String path = r.path;
		Book b = null;
		if (path.startsWith("/v2/book/isbn/"))
			b = books.stream().filter(x -> x.isbn.equals(path.substring(14))).findFirst().orElse(null);
		else if (path.startsWith("/v2/book/"))
			b = subject(path.substring(9));
		if (b == null)
			return text(404, "book_not_found");
		// Only average is filled in rating, while Douban's book JSON also gives max, min and
		// numRaters there, among many more fields.
		return json(obj("id", b.subject, "isbn13", b.isbn, "title", b.title, "author", Arrays.asList(b.authors.split(",")),
				"publisher", b.publisher, "pubdate", b.pubdate, "image", cover(b), "rating", obj("average", b.rating),
				"summary", b.summary));
	}

	// ---------------------------------------------------------------- sign-in providers

	/** Each provider has one account, the one this machine's user signs in with. */
	static Res provider(Req r, String provider, String authorize, String token) {
		String account = provider + ":" + Map.of("douban", "1001", "qq", "2001", "weibo", "3001").get(provider);
		// A code is issued at once with the 302, with no sign-in or consent page, whereas the real
		// providers make the user log in before redirecting.
		if (r.path.equals(authorize)) {
			String redirect = r.s("redirect_uri");
			// Only the presence of redirect_uri and client_id is checked; the real providers also
			// reject app keys and redirect URIs that were never registered.
			if (redirect.isEmpty() || r.s("client_id").isEmpty())
				return text(400, "invalid_request");
			String code = fresh();
			codes.put(code, account);
			Res res = text(302, "");
			res.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
			return res;
		}
		if (r.path.equals(token)) {
			// The code is spent on first use, as OAuth 2.0 requires, but neither client_secret nor
			// a match with the authorize call's redirect_uri is checked, both of which the real
			// token endpoints demand.
			String owner = codes.remove(r.s("code"));
			if (owner == null || !r.s("grant_type").equals("authorization_code"))
				return text(400, "{\"error\":\"invalid_grant\"}");
			String accessToken = fresh();
			tokens.put(accessToken, owner);
			// Every provider answers with the same JSON and a uid field; QQ's real token endpoint
			// replies in form-encoded text and gives the user id only through a separate openid
			// call, and Douban names the field douban_user_id.
			Map<String, Object> m = obj("access_token", accessToken, "expires_in", 2592000, "uid", owner.split(":")[1]);
			if (provider.equals("douban"))
				m.put("refresh_token", fresh());
			return json(m);
		}
		return text(404, "no such call " + r.path);
	}

	/** QQ's share calls: a status, with a picture for upload.json, recorded for the token's account. */
	static Res qqShare(Req r) {
		String auth = String.valueOf(r.ex.getRequestHeaders().getFirst("Authorization")).replace("OAuth2 ", "");
		String account = tokens.get(auth);
		if (account == null || !account.startsWith("qq:"))
			return text(401, "{\"error\":\"invalid_token\"}");
		List<Map<String, Object>> list = shared.computeIfAbsent(account, k -> new ArrayList<>());
		if (r.path.endsWith("/user_timeline.json"))
			return json(list);
		if (r.s("status").isEmpty())
			return text(400, "{\"error\":\"empty status\"}");
		list.add(obj("text", r.s("status"), "pic_size", r.pic == null ? 0 : r.pic.length));
		return json(obj("ret", 0, "msg", "ok"));
	}
}
