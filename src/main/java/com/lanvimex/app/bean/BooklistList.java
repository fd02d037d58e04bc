/*
 * Parses a JSON array of book lists into Booklist objects, each with its nested book entries and
 * contributors, and keeps them in a list along with the element count. Two helpers turn an
 * InputStream into a String in different ways: one joins text lines, and the other maps raw bytes
 * to chars. Five int CATALOG codes and five string TYPE codes have matching names, and parse uses
 * neither set.
 */
package com.lanvimex.app.bean;

import com.lanvimex.app.AppException;
import com.lanvimex.app.common.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooklistList extends Entity {

	// 书单分类：热门书单
	public final static int CATALOG_HOT_BOOKLIST = 1;

	// 书单分类：最新零关注书单
	public final static int CATALOG_ZERO_BOOKLIST = 2;
	
	// 书单分类：我关注的书单
	public final static int CATALOG_FOLLOWED_BOOKLIST = 3;

	// 书单分类：我创建的书单
	public final static int CATALOG_CREATED_BOOKLIST = 4;

	// 书单分类：参与的书单
	public final static int CATALOG_PART_BOOKLIST = 5;


	public final static String TYPE_HOT = "hottest";

	public final static String TYPE_ZERO = "zero";

	public final static String TYPE_FOLLOWED = "followed";

	public final static String TYPE_CREATED = "created";

	public final static String TYPE_PART = "part";

	
	
	/**
	 * parse sets both page_size and booklist_count to the parsed array's length.
	 */
	private int page_size;
	private int booklist_count;
	private List<Booklist> booklist_list = new ArrayList<Booklist>();

	
	public int getPageSize() {
		return page_size;
	}

	
	public int getBooklistCount(){
		return booklist_count;
	}
	
	public List<Booklist> getBooklistList() {
		return booklist_list;
	}
	
	
	/**
	 * Reads the stream line by line and joins the lines with no separator, so line breaks are
	 * lost. An IOException is printed, and the text read up to that point is returned. The finally
	 * block closes the reader, which also closes the given stream.
	 */
	private static String getStringFromInputStream(InputStream is) {  
	    
	    BufferedReader br = null;  
	    StringBuilder sb = new StringBuilder();  
	  
	    String line;  
	    try {  
	  
	        br = new BufferedReader(new InputStreamReader(is));  
	        while ((line = br.readLine()) != null) {  
	            sb.append(line);  
	        }  
	  
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    } finally {  
	        if (br != null) {  
	            try {  
	                br.close();  
	            } catch (IOException e) {  
	                e.printStackTrace();  
	            }  
	        }  
	    }  
	  
	    return sb.toString();  
	  
	} 
	
	
	/**
	 * The buffer size comes from is.available(), and each byte becomes one char with the same
	 * 0-255 value, so no charset decoding takes place. When available() reports 0, the result is
	 * an empty string.
	 */
	public static String to_my_string(InputStream is) throws IOException, AppException{
		int size = is.available();
		
		char[] theChars = new char[size];
		byte[] bytes    = new byte[size];
		
		is.read(bytes,0,size);
		// The & 0xff mask stops sign extension: without it, byte -61 would become char 65475
		// instead of 195.
		for (int i=0;i<size;)
		   theChars [i] = (char)(bytes[i++]&0xff);
	return new String(theChars);	
	}
	
	/**
	 * Unlike the other parsers, this one uses getString and getJSONArray, so a missing field or
	 * nested array throws a JSONException, which fails the whole parse. Only book_id uses optInt,
	 * which defaults to 0.
	 */
	public static BooklistList parse(InputStream inputStream)
			throws IOException, AppException {
		
		BooklistList my_booklist_list = new BooklistList();
		// An InputStreamReader built without a charset decodes with the platform default charset.
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(
				inputStream));

		String inputStr;
		
		
		StringBuilder responseStrBuilder = new StringBuilder();
		while ((inputStr = streamReader.readLine()) != null){
		    responseStrBuilder.append(inputStr);
		}
			

		String strResult = responseStrBuilder.toString();
		try {
			JSONArray json_arr = new JSONArray(strResult);
			my_booklist_list.page_size = json_arr.length();
			my_booklist_list.booklist_count = json_arr.length();
			for (int i = 0; i < json_arr.length(); i++) {

				Booklist booklist = new Booklist();
				JSONObject booklist_json_obj = json_arr.getJSONObject(i);
				// The id string goes through StringUtils.toInt, with 0 passed as the second
				// argument.
				booklist.id =  StringUtils.toInt(booklist_json_obj.getString("id"), 0);
				booklist.setTitle(booklist_json_obj.getString("title"));
				booklist.setKeywords(booklist_json_obj.getString("keywords"));
				booklist.setDescs(booklist_json_obj.getString("descs"));
				booklist.setUserId(booklist_json_obj.getString("user_id"));
				booklist.setUserName(booklist_json_obj.getString("user_name"));
				booklist.setUserAvatar(booklist_json_obj.getString("user_avatar"));
				booklist.setBooksCount(booklist_json_obj.getString("books_count"));
				booklist.setViewsCount(booklist_json_obj.getString("views_count"));
				booklist.setFollowersCount(booklist_json_obj.getString("followers_count"));
				booklist.setCommentsCount(booklist_json_obj.getString("comments_count"));
				booklist.setVoteUpCount(booklist_json_obj.getString("vote_up_count"));
				booklist.setCreateTime(booklist_json_obj.getString("create_time"));
				booklist.setUpdateTime(booklist_json_obj.getString("update_time"));
				
				// Each book list must carry both a booklistitems and a contributors array; an
				// empty array is accepted and yields an empty list.
				JSONArray booklistitems_json_objs = booklist_json_obj.getJSONArray("booklistitems");
				for (int j = 0; j < booklistitems_json_objs.length(); j++) {
					BooklistItem booklist_item = new BooklistItem();
					JSONObject booklist_item_json_obj = booklistitems_json_objs
							.getJSONObject(j);
					booklist_item.setBookId(booklist_item_json_obj.optInt("book_id"));
					booklist_item.setTitle(booklist_item_json_obj.getString("book_title"));
					booklist_item.setBookImageUrl(booklist_item_json_obj.getString("book_image_url"));
					booklist_item.setBookRating(booklist_item_json_obj.getString("book_rating"));
					booklist.getBooklistItems().add(booklist_item);
				}
				
				JSONArray contributor_json_objs = booklist_json_obj.getJSONArray("contributors");
				for (int k = 0; k < contributor_json_objs.length(); k++) {
					Contributor contributor = new Contributor();
					JSONObject contributor_json_obj = contributor_json_objs
							.getJSONObject(k);
					contributor.setUserId(contributor_json_obj.getString("user_id"));
					contributor.setUserName(contributor_json_obj.getString("user_name"));
					contributor.setUserAvatar(contributor_json_obj.getString("user_avatar"));
					booklist.getContributors().add(contributor);
				}
				// A Booklist is added only after both of its nested arrays have parsed, so the
				// list never holds a partly built entry.
				my_booklist_list.getBooklistList().add(booklist);

			}
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
			// The error is printed and then wrapped, and nothing is returned, so callers never
			// receive a partial result.
			throw AppException.json(e);
		}
		return my_booklist_list;
	}

}
