/*
 * Parses a JSON array of book records into BookItem objects kept in a list and records the element
 * count as the page size. The CATALOG constants are int codes that parse does not use.
 */
package com.lanvimex.app.bean;

import com.lanvimex.app.AppException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookItemList extends Entity{   

	// 书单分类：全部
	public final static int CATALOG_ALL = 0;
	
	// 书单分类：书单
	public final static int CATALOG_BOOKLIST = 1;
		
	// 书单分类：书籍
	public final static int CATALOG_BOOK = 2;
		
	
	/**
	 * Set from the parsed array's length, so it counts the elements that were returned.
	 */
	private int pageSize;
	private List<BookItem> book_item_list = new ArrayList<BookItem>();
	
	
	public int getPageSize() {
		return pageSize;
	}

	public List<BookItem> getBookList() {
		return book_item_list;
	}
	
	
	/**
	 * The stream is read the same way as the other lists. getJSONObject throws if an element is
	 * not an object, and the JSONException then fails the whole parse.
	 */
	public static BookItemList parse(InputStream inputStream) 
			throws IOException, AppException{
		
		BookItemList book_item_list = new BookItemList();
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder responseStrBuilder = new StringBuilder();
		
		String inputStr;
		
		while ((inputStr = streamReader.readLine()) != null)
		    responseStrBuilder.append(inputStr);
		
		String strResult = responseStrBuilder.toString();
		try{
			JSONArray json_arr = new JSONArray(strResult);
			book_item_list.pageSize = json_arr.length();
			for (int i = 0; i < json_arr.length(); i++) {
				JSONObject book_item_json_obj = json_arr.getJSONObject(i);
				BookItem book_item = new BookItem();
				// The "id" key is read three times: into the inherited id, into the book id and,
				// as a string, into the subject id. For example, {"id": 42} gives id 42, book id
				// 42 and subject id "42".
				book_item.id = book_item_json_obj.optInt("id");
				book_item.setBookId(book_item_json_obj.optInt("id"));
				book_item.setTitle(book_item_json_obj.optString("book_title"));
				book_item.setAuthor(book_item_json_obj.optString("book_author"));
				book_item.setPublisher(book_item_json_obj.optString("book_publisher"));
				book_item.setPubdate(book_item_json_obj.optString("book_pubdate"));
				book_item.setIsbn(book_item_json_obj.optString("book_isbn"));
				// optString yields an empty string when the key is missing, so absent text fields
				// become empty strings rather than null.
				book_item.setBookRating(book_item_json_obj.optString("book_rating"));
				book_item.setBookImageUrl(book_item_json_obj.optString("book_image_url"));
				book_item.setSubjectId(book_item_json_obj.optString("id"));
				book_item_list.getBookList().add(book_item);
			}
		}catch (JSONException e){
			System.out.println("Jsons parse error !");
			e.printStackTrace();
			// The error is printed and then wrapped, and nothing is returned, so callers never see
			// a half-built list.
			throw AppException.json(e);
		}
		
		return book_item_list;
	}
}
