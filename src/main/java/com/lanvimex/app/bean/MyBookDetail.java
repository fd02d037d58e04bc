/*
 * Builds a MyBookDetail from a JSON object read whole from an HTTP response stream: the book's
 * text fields, a favourite flag and a list of doubanComment entries. The static parse sets the
 * scalar fields first, then walks the optional comments array and adds one doubanComment per
 * element in order. Optional keys fall back to empty strings. A missing required key or a
 * malformed element raises JSONException, which parse logs and rethrows as AppException, so no
 * partial object is returned.
 */
package com.lanvimex.app.bean;

import com.lanvimex.app.AppException;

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
 * 图书详细信息类
 * 
 */
public class MyBookDetail extends Entity {
	private String isbn;
	private String id;
	private String subject_id;
	private List<Reply> replies = new ArrayList<Reply>();
	/**
	 * Filled only by parse, in the order of the comments array; getDoubanComments returns this
	 * same list.
	 */
	private List<doubanComment> doubanComments = new ArrayList<MyBookDetail.doubanComment>();

	
	private String title;
	private String author;
	private String image_url;
	private String pubdate;
	private String publisher;
	private String summary;
	private String keywords;
	private String rating;
	
	/**
	 * Read from the required collection_status key; false until it is set.
	 */
	private boolean favorite_status;

	
	
	public List<doubanComment> getDoubanComments() {
		return this.doubanComments;
	}
	
	public boolean getFavoriteStatus() {
		return this.favorite_status;
	}
	
	public void setFavoriteStatus(boolean status) {
		this.favorite_status = status;
	}
	
	public String getIsbn() {
		return this.isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	
	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getAuthor() {
		return this.author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getPubdate() {
		return this.pubdate;
	}
	
	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}
	
	public String getPublisher() {
		return this.publisher;
	}
	
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	
	public String getSummary() {
		return this.summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public String getkeywords() {
		return this.keywords;
	}

	public void setkeywords(String keywords) {
		this.keywords = keywords;
	}
	
	public String getImageUrl() {
		return this.image_url;
	}

	public void setImageUrl(String image_url) {
		this.image_url = image_url;
	}
	
	public String getSubjectId() {
		return this.subject_id;
	}
	
	public void setSubjectId(String subject_id) {
		this.subject_id = subject_id;
	}
	
	public String getRating() {
		return this.rating;
	}
	public void setRating(String rating) {
		this.rating = rating;
	}
	
	public static MyBookDetail parse(InputStream inputStream) throws IOException, AppException{
		
		MyBookDetail my_book_detail = new MyBookDetail();
		
		// Lines are joined without their breaks using the platform default charset; closing the
		// stream is left to the caller.
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder responseStrBuilder = new StringBuilder();

		String inputStr;
		while ((inputStr = streamReader.readLine()) != null) {
			responseStrBuilder.append(inputStr);
		}
		
		String strResult = responseStrBuilder.toString();
		try {
			// 解析图书详细信息
    		JSONObject doubanbook_json_obj = new JSONObject(strResult);
    		
    		// Here author is a single string read with optString, unlike DoubanBook, which joins
    		// an author array; the image comes from image_url_m.
    		my_book_detail.id = doubanbook_json_obj.optString("id");    		
    		my_book_detail.setTitle(doubanbook_json_obj.optString("title"));    
    		my_book_detail.setAuthor(doubanbook_json_obj.optString("author"));			
    		// publisher, pubdate and collection_status are required. A missing one throws
    		// JSONException, and the whole parse fails.
    		my_book_detail.setPublisher(doubanbook_json_obj.getString("publisher"));
    		my_book_detail.setPubdate(doubanbook_json_obj.getString("pubdate"));
    		my_book_detail.setImageUrl(doubanbook_json_obj.optString("image_url_m"));
    		my_book_detail.setIsbn(doubanbook_json_obj.optString("isbn"));
    		my_book_detail.setRating(doubanbook_json_obj.optString("rating"));
    		my_book_detail.setSummary(doubanbook_json_obj.optString("summary"));
    		my_book_detail.setkeywords(doubanbook_json_obj.optString("keywords"));
    		my_book_detail.setFavoriteStatus(doubanbook_json_obj.getBoolean("collection_status"));
    		// subject_id is read from its own key while id comes from "id", so the two can differ.
    		my_book_detail.setSubjectId(doubanbook_json_obj.optString("subject_id"));
    		
    		// With no comments key, or a value that is not an array, the comment list stays empty
    		// and the parse does not fail.
    		JSONArray reply_json_arr =doubanbook_json_obj.optJSONArray("comments");
			if(reply_json_arr != null){
				for(int j=0;j<reply_json_arr.length();j++){    		
					// getJSONObject throws on a non-object element, which fails the whole parse.
					JSONObject comment_json_obj = reply_json_arr.getJSONObject(j);
					
					doubanComment comment = new doubanComment();
					comment.title = comment_json_obj.optString("title");
					comment.summary = comment_json_obj.optString("summary");
					comment.author = comment_json_obj.optString("author");
					comment.author_uri = comment_json_obj.optString("author_uri");
					comment.author_image = comment_json_obj.optString("author_image");
					// The JSON key is com_uri, while the field is comment_uri.
					comment.comment_uri = comment_json_obj.optString("com_uri");
					comment.rating = comment_json_obj.optString("rating");
					my_book_detail.doubanComments.add(comment);
	    		}
			}
			
		} catch (JSONException e) {
			// Logs to stdout before wrapping, so a failed parse leaves a stack trace in the
			// console as well as throwing.
			System.out.println("Jsons parse error !");
			e.printStackTrace();
			throw AppException.json(e);
		}
		return my_book_detail;
	}
	
	/**
	 * 评论实体类
	 */
	public static class Reply implements Serializable{
		public String rauthor;
		public String rpubDate;
		public String rcontent;
	}
	
	/**
	 * Serializable record of one comment. Every field is a string taken with optString, rating
	 * included, so absent keys give empty strings.
	 */
	public static class doubanComment implements Serializable{
		public String author;
		public String title;
		public String summary;
		public String author_uri;
		public String comment_uri;
		public String rating;
		public String author_image;
	}

	
}
