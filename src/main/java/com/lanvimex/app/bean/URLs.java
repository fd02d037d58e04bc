/*
 * Holds the endpoint URL constants the app calls, and sorts a link into an object type plus either
 * a numeric id or a string key. parseURL first normalises the text with formatURL and rejects
 * hosts that lack the base host text. It then tests the www host before the other subdomain and
 * picks a type by which path marker the full string contains. parseObjId cuts the segment after a
 * marker up to the next slash, while parseObjKey decodes the string and cuts at the query mark.
 * Any exception during parsing gives null instead of a partly filled object.
 */
package com.lanvimex.app.bean;

import com.lanvimex.app.common.StringUtils;

import java.io.Serializable;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLs implements Serializable {
	
	/**
	 * Checked with contains against the parsed host, so both subdomains below pass the first test,
	 * as does any host that contains this text.
	 */
	private static final String URL_HOST = "booklist-app.example";
	private static final String URL_LANVIMEX_HOST = "my.booklist-app.example";
	
	private static final String URL_WWW_HOST = "www.booklist-app.example";
	private static final String URL_TYPE_NEWS = URL_WWW_HOST + "/news/";
	/**
	 * The blog and tweet markers carry no host, so they could match anywhere in a string; parseURL
	 * only tests them inside the branch for the my subdomain.
	 */
	private static final String URL_TYPE_BLOG = "/blog/";
	private static final String URL_TYPE_TWEET = "/tweet/";
	private static final String URL_TYPE_SOFTWARE = URL_WWW_HOST + "/p/";
	private static final String URL_TYPE_QUESTION = URL_WWW_HOST+"/question/";
	/**
	 * The tag marker also contains the question marker, so parseURL has to test it inside the
	 * question branch before falling back to the plain question case.
	 */
	private static final String URL_TYPE_QUESTION_TAG = URL_WWW_HOST+"/question/tag/";
	private static final String URL_TYPE_ZONE = URL_LANVIMEX_HOST+"/u/";
	
	public static final String HOST = "www.booklist-app.example";
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://"; //https which is SSL secure communication
	
	//User login and registration related URLs
	public static final String LOGIN_VALIDATE_HTTP = HTTP + HOST + "/action/api/login_validate";
	public static final String LOGIN_VALIDATE_HTTPS = "https://www.booklist-app.example/action/api/login_validate";
	public static final String USER_INFORMATION =HTTP + HOST + "/api/user/show";
	public static final String USER_LOGIN_AUTH =HTTP + HOST +  "/";
	public static final String USER_BEHAVIOR_LIST = HTTP + HOST + "/api/user/behavior";
	public static final String USER_BOOKSHELF_LIST = HTTP + HOST + "/api/user/bookshelf";
	public static final String USER_CREATED_BOOKLIST_LIST = HTTP + HOST + "/api/user/cbl";
	public static final String USER_FOLLOWED_BOOKLIST_LIST = HTTP + HOST + "/api/user/fbl";
	public static final String USER_PART_BOOKLIST_LIST = HTTP + HOST + "/api/user/pbl";
	public static final String NEW_NOTIFICATION_LIST = HTTP + HOST + "/api/user/notification";
	
	private static final String URL_API_HOST = "http://www.booklist-app.example/";
	
	public static final String UPDATE_VERSION = "http://"+URL_WWW_HOST+"/MobileAppVersion.xml";
	
	public static final String GET_DOUBAN_BOOK_BY_ISBN = "https://api.douban.com/v2/book/isbn";
	public static final String GET_DOUBAN_BOOK_BY_SUBJECT = "https://api.douban.com/v2/book"; //书籍的subject id要跟在url的最后/后面
	public static final String SAVE_DOUBAN_BOOK = HTTP+ HOST + "/api/savedoubanbook";
	
	public static final String RECENT_TREND_LIST = HTTP + HOST + "/api/recent";
	public static final String HOT_BOOKLIST_LIST = HTTP + HOST + "/api/booklist/hot";
	public static final String ZERO_BOOKLIST_LIST = HTTP + HOST + "/api/booklist/unanswered";
	public static final String NEW_BOOK_LIST = HTTP + HOST + "/api/newbook";
	
	public static final String SEARCH_DOUBAN_BOOK_LIST = HTTP + HOST + "/api/searchdouban";
	public static final String SEARCH_BOOK_LIST = HTTP + HOST + "/api/book/search";
	public static final String SEARCH_BOOKLIST_LIST = HTTP + HOST + "/api/booklist/search";
	
	public static final String TAG_BOOKLIST_LIST = HTTP + HOST + "/api/booklist/tags";
	public static final String BOOKLIST_PUB= HTTP + HOST + "/api/booklist_pub";
	public static final String BOOKLIST_UPDATE = HTTP + HOST + "/api/booklist_update";

	public static final String FRIENDS_LIST = HTTP +  HOST+ "/" + "/api/friends";

	public static final String BOOKLIST_DETAIL = HTTP + HOST + "/api/booklist/show";//显示书单所有信息
	public static final String BOOK_DETAIL = HTTP + HOST + "/api/book/show";
	
	public static final String USER_TIMELINE_LIST = HTTP + HOST + "/api/user/timeline";
	public static final String PORTRAIT_UPDATE = HTTP + HOST + "/action/api/portrait_update";

	public static final String ADD_TO_BOOKLIST = HTTP + HOST + "/api/addtobooklist";
	public static final String BOOKLISTITEM_DELETE = HTTP + HOST + "/api/booklistitem_delete";
	public static final String FAVORITE_ADD = HTTP +  HOST +  "/api/book/favorite";
	public static final String FAVORITE_DELETE = HTTP +  HOST +  "/api/book/unfavorite";
	public static final String VOTE_ADD = HTTP + HOST +  "/api/book/vote";
	public static final String VOTE_DELETE = HTTP + HOST +  "/api/book/unvote";
	
	
	public static final String SCAN_FAVORITE = HTTP +  HOST +  "/api/scanfavorite";
	
	public static final String FOLLOW_USER = HTTP +  HOST +  "/api/user/follow";
	public static final String UNFOLLOW_USER = HTTP +  HOST +  "/api/user/unfollow";
	
	public static final String FOLLOW_BOOKLIST = HTTP +  HOST +  "/api/booklist/follow";
	public static final String UNFOLLOW_BOOKLIST = HTTP +  HOST + "/api/booklist/unfollow";
	
	public static final String USER_NOTICE = HTTP + HOST + "/api/user_notice";
	public static final String MESSAGE_LIST = HTTP + HOST + "/api/message_list";
	public static final String MESSAGE_DELETE = HTTP + HOST + "/api/message_delete";
    public static final String MESSAGE_PUB = HTTP + HOST + "/api/message_pub";
    public static final String NOTICE_CLEAR = HTTP + HOST + "/api/notice_clear";    
    public static final String FEEDBACK_PUB = HTTP + HOST + "/api/feedback_pub";
    public static final String UPDATE_RECOMMENT = HTTP + HOST + "/api/update_recomment";
    public static final String COMMENT_LIST = HTTP + HOST + "/api/comment_list";
    public static final String COMMENT_PUB = HTTP + HOST + "/api/comment_pub";
    public static final String COMMENT_REPLY = HTTP + HOST + "/api/comment_reply";
    public static final String COMMENT_DELETE = HTTP + HOST + "/api/comment_delete";

	public static final String GET_DOUBAN_COMMENT = HTTP + HOST + "/api/doubanreview";
	public static final String USER_UPDATERELATION = HTTP + HOST + "/api/user_updaterelation";
	
	public static final String SHOW_MY_PROFILE = HTTP + HOST + "/api/user/show";
	
	/**
	 * Type codes that parseURL stores in objType; 0 marks a link that matched no known path, and
	 * in that case objKey holds the whole normalised string.
	 */
	public static final int URL_OBJ_TYPE_NEWS = 1;
	public static final int URL_OBJ_TYPE_SOFTWARE = 2;
	public static final int URL_OBJ_TYPE_QUESTION = 3;
	public static final int URL_OBJ_TYPE_QUESTION_TAG = 7;
	public static final int URL_OBJ_TYPE_ZONE = 4;
	public static final int URL_OBJ_TYPE_BLOG = 5;
	public static final int URL_OBJ_TYPE_TWEET = 6;
	public static final int URL_OBJ_TYPE_BOOKLIST = 8;
	public static final int URL_OBJ_TYPE_OTHER = 0;
	
	
	
	private static final String URL_SPLITTER = "/";
	private static final String URL_UNDERLINE = "_";
	
	private int objId;
	private int objType;
	/**
	 * Starts empty rather than null, so results that only set objId still return a non-null key.
	 */
	private String objKey = "";
	
	public int getObjId() {
		return objId;
	}
	public void setObjId(int objId) {
		this.objId = objId;
	}
	
	
	public String getObjKey() {
		return objKey;
	}
	public void setObjKey(String objKey) {
		this.objKey = objKey;
	}
	public int getObjType() {
		return objType;
	}
	public void setObjType(int objType) {
		this.objType = objType;
	}
	
	/**
	 * Returns null for empty input, for a host without the base host text, or on any exception,
	 * such as a malformed URL or a question segment with no underscore; otherwise it returns a new
	 * URLs with objType always set.
	 */
	public final static URLs parseURL(String string) {
		URLs url = null;
		if(StringUtils.isEmpty(string))
			return null;
		string = formatURL(string);
		try {
			URL _url = new URL(string);
			if(!_url.getHost().contains(URL_HOST))
				return null;
			url = new URLs();
			// The branches test substrings of the full string, not only the host, and the www
			// branch is tried first.
			if(string.contains(URL_WWW_HOST)) 
			{
				if(string.contains(URL_TYPE_NEWS))
				{
					url.setObjId(StringUtils.toInt(parseObjId(string,URL_TYPE_NEWS)));
					url.setObjType(URL_OBJ_TYPE_NEWS);
				} else if (string.contains(URL_TYPE_SOFTWARE)) 
				{
					url.setObjKey(parseObjKey(string, URL_TYPE_SOFTWARE));
					url.setObjType(URL_OBJ_TYPE_SOFTWARE);
				} else if(string.contains(URL_TYPE_QUESTION)) 
				{
					//question页面有可能是tag的词语页面
					if(string.contains(URL_TYPE_QUESTION_TAG)) 
					{
						url.setObjKey(parseObjKey(string, URL_TYPE_QUESTION_TAG));
						url.setObjType(URL_OBJ_TYPE_QUESTION_TAG);
					}
					else 
					{
						url.setObjId(StringUtils.toInt(parseObjId(string,URL_TYPE_QUESTION).split(URL_UNDERLINE)[1]));
						url.setObjType(URL_OBJ_TYPE_QUESTION);
					}
				} else 
				{
					// Unrecognised www paths keep the full normalised string as the key.
					url.setObjKey(string);
					url.setObjType(URL_OBJ_TYPE_OTHER);
				}
			} 
			else if(string.contains(URL_LANVIMEX_HOST)) 
			{
				if(string.contains(URL_TYPE_BLOG)) 
				{
					url.setObjId(StringUtils.toInt(parseObjId(string,URL_TYPE_BLOG)));
					url.setObjType(URL_OBJ_TYPE_BLOG);
				} else if(string.contains(URL_TYPE_TWEET))
				{
					url.setObjId(StringUtils.toInt(parseObjId(string,URL_TYPE_TWEET)));
					url.setObjType(URL_OBJ_TYPE_TWEET);
				} else if(string.contains(URL_TYPE_ZONE))
				{
					url.setObjId(StringUtils.toInt(parseObjId(string,URL_TYPE_ZONE)));
					url.setObjType(URL_OBJ_TYPE_ZONE);
				} else 
				{
					//主机后只有一级路径时按个人空间处理
					int offset = string.indexOf(URL_LANVIMEX_HOST+URL_SPLITTER)+(URL_LANVIMEX_HOST+URL_SPLITTER).length();
					String suffix = string.substring(offset);
					if(!suffix.contains(URL_SPLITTER))
					{
						url.setObjKey(suffix);
						url.setObjType(URL_OBJ_TYPE_ZONE);
					} else 
					{
						url.setObjKey(string);
						url.setObjType(URL_OBJ_TYPE_OTHER);
					}
				}
			} 
			else 
			{
				// Hosts that contain the base text but neither subdomain, such as the bare base
				// host, fall through to OTHER with the whole string as key.
				url.setObjKey(string);
				url.setObjType(URL_OBJ_TYPE_OTHER);
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return url;
	}
	
	/**
	 * Returns the text from just after the first occurrence of urlType up to the next slash, or to
	 * the end of the string; the query is not removed, so /news/123?x=1 gives "123?x=1".
	 */
	private final static String parseObjId(String string,String urlType) {
		String result = "";
		
		int offset = string.indexOf(urlType)+urlType.length();
		String suffix = string.substring(offset);
		if(suffix.contains(URL_SPLITTER))
		{
			result = suffix.split(URL_SPLITTER)[0];
		} 
		else 
		{
			result = suffix;
		}
		
		return result;
	}
	
	private final static String parseObjKey(String string, String urlType) {
		String result = "";
		// Decodes percent escapes and plus signs before searching, so the key comes back decoded;
		// the one-argument decode uses the platform default charset.
		String newString = URLDecoder.decode(string);
		
		int offset = newString.indexOf(urlType)+urlType.length();
		String suffix = newString.substring(offset);
		// Cuts at the first question mark but, unlike parseObjId, keeps slashes, so /p/name/sub?x
		// gives "name/sub".
		if(suffix.contains("?"))
		{
			result = suffix.split("\\?")[0];
		} else {
			result = suffix;
		}
		
		return result;
	}
	
	private final static String formatURL(String url)
	{
		if(!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://"+ URLEncoder.encode(url);
		
		return url;
	}
	
}
