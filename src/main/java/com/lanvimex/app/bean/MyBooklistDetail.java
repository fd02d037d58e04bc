/*
 * Turns a booklist JSON object, read whole from an HTTP response stream, into a MyBooklistDetail
 * holding the list's metadata, its top-level replies and its book items, each item carrying its
 * own replies. The static parse reads the required metadata with get methods, then walks the
 * optional replys and booklistitems arrays in order, creating Reply and MyBooklistItem objects.
 * Each reply records its owner through item_id: 0 for list-level replies and the item's id for
 * item replies. Any JSONException is logged and rethrown as AppException, so the caller never sees
 * a half-built detail.
 */
package com.lanvimex.app.bean;

import com.lanvimex.app.AppException;
import com.lanvimex.app.common.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts and times are kept as the strings the server sends; only user_id is an int and
 * follow_status a boolean.
 */
public class MyBooklistDetail extends Entity{
	private String title;
	private String keywords;
	private String descs;
	private String comments_count;
	private int user_id;
	private String user_name;
	private String user_avatar;
	private String books_count;
	private String views_count;
	private String followers_count;
	private String vote_up_count;
	private String create_time;
	private String update_time;
	private boolean follow_status;
	/**
	 * Holds list-level replies only, each with item_id 0; item replies go into
	 * MyBooklistItem.replies instead.
	 */
	private List<Reply> replies = new ArrayList<Reply>();
	/**
	 * Items are kept in booklistitems order; the getter exposes this same list.
	 */
	private List<MyBooklistItem> my_booklist_items = new ArrayList<MyBooklistItem>();
	
	public List<MyBooklistItem> getMyBooklistItems() {
		return my_booklist_items;
	}
	
	public List<Reply> getReplies() {
		return replies;
	}
	
	public String getTitle() {
		return this.title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getKeywords() {
		return this.keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	
	public String getDescs() {
		return this.descs;
	}
	public void setDescs(String descs) {
		this.descs = descs;
	}
	
	public String getCommentsCount() {
		return this.comments_count;
	}
	public void setCommentsCount(String commentsCount) {
		this.comments_count = commentsCount;
	}
	
	public int getUserId() {
		return this.user_id;
	}
	public void setUserId(int userId) {
		this.user_id = userId;
	}
	
	public String getUserName() {
		return this.user_name;
	}
	
	public void setUserName(String user_name) {
		this.user_name = user_name;
	}
	
	public String getUserAvatar() {
		return this.user_avatar;
	}
	
	public void setUserAvatar(String userAvatar) {
		this.user_avatar = userAvatar;
	}
	
	public String getBooksCount() {
		return this.books_count;
	}
	public void setBooksCount(String booksCount) {
		this.books_count = booksCount;
	}
	
	public String getViewsCount() {
		return this.views_count;
	}
	public void setViewsCount(String viewsCount) {
		this.views_count = viewsCount;
	}
	
	public String getFollowersCount() {
		return this.followers_count;
	}
	public void setFollowersCount(String followersCount) {
		this.followers_count = followersCount;
	}
	
	public String getVoteUpCount() {
		return this.vote_up_count;
	}
	public void setVoteUpCount(String voteUpCount) {
		this.vote_up_count = voteUpCount;
	}
	
	public String getCreateTime() {
		return this.create_time;
	}
	public void setCreateTime(String createTime) {
		this.create_time = createTime;
	}
	
	public String getUpdateTime() {
		return this.update_time;
	}
	public void setUpdateTime(String updateTime) {
		this.update_time = updateTime;
	}
	
	public boolean getFollowStatus(){
		return this.follow_status;
	}
	public void setFollowStatus(boolean status){
		this.follow_status = status;
	}
	

	/**
	 * Keys read with get methods are required. A missing one throws JSONException, which fails
	 * the whole parse. Keys read with opt methods fall back to 0, an empty string or false.
	 */
	public static MyBooklistDetail parse(InputStream inputStream) throws IOException, AppException{
		
    	MyBooklistDetail my_booklist_detail = new MyBooklistDetail();

		// The body is read line by line and joined without line breaks, using the platform default
		// charset; the stream stays open.
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder responseStrBuilder = new StringBuilder();

		String inputStr;
		while ((inputStr = streamReader.readLine()) != null) {
			responseStrBuilder.append(inputStr);
		}
		
		String strResult = responseStrBuilder.toString();
		try {
			
			// 解析书单基本信息
    		JSONObject booklist_detail_json_obj = new JSONObject(strResult);
    		
    		// The id must be present as an int. A bad id fails the whole parse.
    		my_booklist_detail.id = booklist_detail_json_obj.getInt("id");    		
    		my_booklist_detail.setTitle(booklist_detail_json_obj.getString("title"));    		
			my_booklist_detail.setKeywords(booklist_detail_json_obj.getString("keywords"));			
    		my_booklist_detail.setDescs(booklist_detail_json_obj.getString("descs"));
			// user_id is the one optional header field: a missing or non-numeric value gives 0.
			my_booklist_detail.setUserId(booklist_detail_json_obj.optInt("user_id"));
			my_booklist_detail.setUserName(booklist_detail_json_obj.getString("user_name"));
			my_booklist_detail.setUserAvatar(booklist_detail_json_obj.getString("user_avatar"));
			my_booklist_detail.setBooksCount(booklist_detail_json_obj.getString("books_count"));
			my_booklist_detail.setViewsCount(booklist_detail_json_obj.getString("views_count"));
			my_booklist_detail.setFollowersCount(booklist_detail_json_obj.getString("followers_count"));
			my_booklist_detail.setCommentsCount(booklist_detail_json_obj.getString("comments_count"));
			my_booklist_detail.setVoteUpCount(booklist_detail_json_obj.getString("vote_up_count"));
			my_booklist_detail.setCreateTime(booklist_detail_json_obj.getString("create_time"));
			my_booklist_detail.setUpdateTime(booklist_detail_json_obj.getString("update_time"));
			// getBoolean fails the parse when follow_status is absent or cannot be read as a
			// boolean.
			my_booklist_detail.follow_status = booklist_detail_json_obj.getBoolean("follow_status");
			
			// 解析书单评论
			JSONArray reply_json_arr =booklist_detail_json_obj.optJSONArray("replys");
			if(reply_json_arr != null){
				for(int j=0;j<reply_json_arr.length();j++){    		
					// getJSONObject throws on a non-object element, which fails the whole parse.
					JSONObject reply_json_obj = reply_json_arr.getJSONObject(j);
					
					Reply reply = new Reply();
					// The reply id is read as text and converted by StringUtils.toInt with 0 as
					// its second argument. item_id is 0 here, unlike the item replies below.
					reply.id = StringUtils.toInt(reply_json_obj.optString("id"), 0); 
					reply.item_id = 0;
					reply.user_id = reply_json_obj.optInt("user_id");
					reply.user_name = reply_json_obj.optString("user_name");
					reply.user_avatar = reply_json_obj.optString("user_avatar");
					reply.content = reply_json_obj.optString("content");
					reply.create_time = reply_json_obj.optString("create_time");
					
					my_booklist_detail.replies.add(reply);
	    		}
			}
			
			// 解析书单中书籍信息
			JSONArray booklistitem_json_arr =booklist_detail_json_obj.optJSONArray("booklistitems");
			if(booklistitem_json_arr != null){
				for(int k=0;k<booklistitem_json_arr.length();k++){    		
					JSONObject booklist_item_json_obj = booklistitem_json_arr.optJSONObject(k);
					
					MyBooklistItem booklist_item = new MyBooklistItem();
					// Unlike reply ids, the item id is required, and getString throws when it is
					// missing, failing the whole parse. It must be set before the item's replies
					// are parsed, because each reply copies it into item_id.
					booklist_item.id = StringUtils.toInt(booklist_item_json_obj.getString("id"), 0);
					booklist_item.book_id = booklist_item_json_obj.optInt("book_id");	
					booklist_item.book_title = booklist_item_json_obj.optString("book_title");
					booklist_item.book_image_url = booklist_item_json_obj.optString("book_image_url");
					booklist_item.book_rating = booklist_item_json_obj.optString("book_rating");
					booklist_item.subject_id = booklist_item_json_obj.optString("subject_id");
					booklist_item.user_id = booklist_item_json_obj.optInt("user_id");
					booklist_item.user_name = booklist_item_json_obj.optString("user_name");
					booklist_item.user_avatar = booklist_item_json_obj.optString("user_avatar");
					booklist_item.user_summary = booklist_item_json_obj.optString("user_summary");
					booklist_item.user_comment = booklist_item_json_obj.optString("user_comment");
					// Per-item counts come from optInt, so a missing or non-numeric comments_count
					// gives 0.
					booklist_item.comments_count = booklist_item_json_obj.optInt("comments_count");
					// vote_up_count is read from the JSON key vote, not vote_up_count.
					booklist_item.vote_up_count = booklist_item_json_obj.optInt("vote");
					booklist_item.update_time = booklist_item_json_obj.optString("update_time");
					// optBoolean gives false when collection_status is missing.
					booklist_item.collection_status = booklist_item_json_obj.optBoolean("collection_status");
					
					// 解析书单中书籍的评论
		    		JSONArray booklistitem_reply_json_arr =booklist_item_json_obj.optJSONArray("replys");
					if(booklistitem_reply_json_arr != null){
						for(int j=0;j<booklistitem_reply_json_arr.length();j++){    		
							// A non-object reply here throws, which fails the whole parse.
							JSONObject reply_json_obj = booklistitem_reply_json_arr.getJSONObject(j);
							
							Reply reply = new Reply();
							reply.id = StringUtils.toInt(reply_json_obj.optString("id"), 0);
							// Copies the owning item's id: an item with id "42" gives each of its
							// replies item_id 42.
							reply.item_id = booklist_item.id;
							reply.user_id = reply_json_obj.optInt("user_id");
							reply.user_name = reply_json_obj.optString("user_name");
							reply.user_avatar = reply_json_obj.optString("user_avatar");
							reply.content = reply_json_obj.optString("content");
							reply.create_time = reply_json_obj.optString("create_time");
							
							// Item replies are stored on the item, not in the list-level replies.
							booklist_item.replies.add(reply);
			    		}
					}
					
					my_booklist_detail.getMyBooklistItems().add(booklist_item);
				}
			}


		} catch (JSONException e) {
			// Logs to stdout with the stack trace, then rethrows; JSON errors in the nested arrays
			// also abort the whole parse.
			System.out.println("Jsons parse error !");
			e.printStackTrace();
			throw AppException.json(e);
		}
		// Returned only after every array has been walked; a JSON error never yields a partial
		// result.
		return my_booklist_detail;
	}
	
	/**
	 * 评论实体类
	 */
	public static class Reply implements Serializable{
		/**
		 * id and item_id together place the reply: item_id is 0 for list-level replies and
		 * otherwise the id of the MyBooklistItem it was parsed under.
		 */
		public int id;
		public int item_id;
		public int user_id;
		public String user_name;
		public String user_avatar;
		public String content;
		public String create_time;
	}
	
	
	/**
	 * One book entry in the list, holding the book's data, a user's data, counts and its own
	 * replies in array order.
	 */
	public static class MyBooklistItem implements Serializable{
		public int id;
		public int book_id;
		public int booklist_id;
		public String book_title;
		public String book_image_url;
		public String book_rating;
		public String subject_id;
		
		public int user_id;
		public String user_name;
		public String user_avatar;
		public String user_summary;
		public String user_comment;
		public int comments_count;
		public int vote_up_count;
		public String update_time;
		public boolean collection_status;
		public List<Reply> replies = new ArrayList<Reply>();
		
		// 添加客户端标识
		public static final int CLIENT_MOBILE = 2;
		public static final int CLIENT_ANDROID = 3;
		public static final int CLIENT_IPHONE = 4;
		public static final int CLIENT_WINDOWS_PHONE = 5;
		/**
		 * Defaults to 1, a value outside the CLIENT_ constants 2 to 5; parse never sets it.
		 */
		private int appClient = 1;
		
		public int getAppClient() {
			return appClient;
		}
		public void setAppClient(int appClient) {
			this.appClient = appClient;
		}
		
	}
	

}
