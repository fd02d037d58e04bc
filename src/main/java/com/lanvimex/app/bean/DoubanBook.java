/*
 * Maps a JSON book record, read whole from an HTTP response stream, onto a DoubanBook whose string
 * fields are exposed through getters and setters. The static parse builds the object in one pass.
 * Optional keys default to empty strings, the author array is flattened into one string, and the
 * nested rating object is reduced to its average. Any JSONException is printed and rethrown as
 * AppException, so the caller gets either a filled object or an exception.
 */
package com.lanvimex.app.bean;

import com.lanvimex.app.AppException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 豆瓣图书详情
 * 
 */
public class DoubanBook extends Entity {
	private String isbn;
	/**
	 * parse sets this from the JSON "id" key, the same value that goes into subject_id.
	 */
	private String id;
	private String subject_id;
	private String title;
	private String author;
	private String image_url;
	private String pubdate;
	private String publisher;
	private String summary;
	private String keywords;
	private String rating;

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
	
	/**
	 * 解析豆瓣图书信息
	 * @param inputStream
	 * @return
	 * @throws IOException
	 * @throws AppException
	 */
	public static DoubanBook parse(InputStream inputStream) throws IOException, AppException{
		DoubanBook doubanbook = new DoubanBook();
		// Lines are joined without their breaks and decoded with the platform default charset; the
		// stream is not closed here.
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder responseStrBuilder = new StringBuilder();

		String inputStr;
		while ((inputStr = streamReader.readLine()) != null) {
			responseStrBuilder.append(inputStr);
		}
		
		String strResult = responseStrBuilder.toString();
		try {
			// 解析豆瓣图书信息
    		JSONObject doubanbook_json_obj = new JSONObject(strResult);
    		
    		doubanbook.id = doubanbook_json_obj.optString("id");
    		
    		doubanbook.setTitle(doubanbook_json_obj.optString("title"));
    		// Each author is followed by one space, so ["A","B"] gives "A B " with a trailing
    		// space. With no author array the author stays null, while an empty array yields an
    		// empty string.
    		String author = "";
    		JSONArray author_json_arr =doubanbook_json_obj.optJSONArray("author");
			if(author_json_arr != null){
				for(int k=0;k<author_json_arr.length();k++){    		
	    			author += author_json_arr.get(k) + " ";	
	    		}
				doubanbook.setAuthor(author);    			
			}
    		
    		
    		// pubdate and publisher are required. A missing key throws JSONException, and the
    		// whole parse fails.
    		doubanbook.setPubdate(doubanbook_json_obj.getString("pubdate"));
    		doubanbook.setPublisher(doubanbook_json_obj.getString("publisher"));
    		// Missing optional keys such as image and isbn13 become empty strings, not null.
    		doubanbook.setImageUrl(doubanbook_json_obj.optString("image"));
    		doubanbook.setSubjectId(doubanbook_json_obj.optString("id"));
    		// Rating is nested, and only rating.average is kept, as a string. A book without a
    		// rating object gets an empty rating.
    		JSONObject rating_json_obj = doubanbook_json_obj.optJSONObject("rating");
    		doubanbook.setRating(rating_json_obj == null ? "" : rating_json_obj.optString("average"));
    		doubanbook.setIsbn(doubanbook_json_obj.optString("isbn13"));

		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
			throw AppException.json(e);
		}
		return doubanbook;
	}
	
	/**
	 * 评论实体类
	 */
	public static class Reply implements Serializable{
		public String rauthor;
		public String rpubDate;
		public String rcontent;
	}
	
}
