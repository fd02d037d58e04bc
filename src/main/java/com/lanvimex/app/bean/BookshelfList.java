/*
 * Turns an HTTP response body holding a JSON array of shelves, each itself an array of book
 * objects, into a BookshelfList of Bookshelf objects that hold BooklistItem entries. The static
 * parse reads the whole stream into one string, builds the shelves in array order and numbers them
 * upward from a start index the caller gives. JSON errors come back as AppException and read
 * errors as IOException.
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

/**
 * Bookshelfs HTTP请求对象
 */
public class BookshelfList extends Entity{
	
	/**
	 * parse sets both counts to the top-level array length, so they still count elements that come
	 * after an early stop.
	 */
	private int page_size;
	private int bookshelf_count;
	
	public static final int CATALOG_UID_BOOKSHELF = 1; // 登录用户
	public static final int CATALOG_PUB_BOOKSHELF = 2; // 公共书架
	/**
	 * Filled in response order; the getter hands out this same list.
	 */
	private List<Bookshelf> bookshelf_list = new ArrayList<Bookshelf>();
	
	public int getPageSize() {
		return page_size;
	}
	
	public int getBookshelfCount() {
		return bookshelf_count;
	}
	
	public List<Bookshelf> getBookshelfList() {
		return bookshelf_list;
	}
	
	/**
	 * 解析书架HTTP请求返回的JSON
	 * @param inputStream HTTP请求返回的InputStream
	 * @param bookshelf_start 第一个书架的索引号
	 * @return Bookshelfs 书架列表
	 * @throws IOException
	 * @throws AppException
	 */
	public static BookshelfList parse(InputStream inputStream, int bookshelf_start) throws IOException, AppException{
		BookshelfList my_bookshelf_list = new BookshelfList();
		// readLine drops line breaks, and the reader decodes with the platform default charset;
		// the stream is not closed here, so the caller must close it.
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder responseStrBuilder = new StringBuilder();

		String inputStr;
		while ((inputStr = streamReader.readLine()) != null) {
			responseStrBuilder.append(inputStr);
		}

		String strResult = responseStrBuilder.toString();
		try {
			
			// Shelf ids count up from bookshelf_start: with a start of 10 and three shelves the
			// ids are 10, 11 and 12.
			int bookshelf_idx = bookshelf_start;
			JSONArray json_arr = new JSONArray(strResult);
			my_bookshelf_list.page_size = json_arr.length();
			my_bookshelf_list.bookshelf_count = json_arr.length();
			
			for (int i = 0; i < json_arr.length(); i++) {

				Bookshelf bookshelf = new Bookshelf();
				JSONArray bookshelf_json_arr = json_arr.optJSONArray(i);
				// An element that is not an array ends parsing at once, and the shelves built so
				// far are returned.
				if (bookshelf_json_arr == null) {
					return my_bookshelf_list;
				}
				
				// 书架索引号
				bookshelf.id = bookshelf_idx;
				
				for (int j=0; j < bookshelf_json_arr.length();j++) {
					// 解析书架中每本书信息
					BooklistItem booklist_item = new BooklistItem();
					JSONObject booklist_item_json_obj = bookshelf_json_arr.optJSONObject(j);
					booklist_item.setBookId(booklist_item_json_obj.optInt("book_id"));
					// Title, image url and rating are required. A missing one throws
					// JSONException, which fails the whole parse. book_id defaults to 0.
					booklist_item.setTitle(booklist_item_json_obj.getString("book_title"));
					booklist_item.setBookImageUrl(booklist_item_json_obj.getString("book_image_url"));
					booklist_item.setBookRating(booklist_item_json_obj.getString("book_rating"));
					
					bookshelf.getBooklistItems().add(booklist_item);
				}
				my_bookshelf_list.getBookshelfList().add(bookshelf);
				bookshelf_idx += 1;
			}
			
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
			throw AppException.json(e);
		}
		return my_bookshelf_list;

	}
	
	
	
}
