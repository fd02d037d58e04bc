/*
 * Turns a JSON array of user activity records into Behavior objects kept in a list, together with
 * the element count. The static parse method reads the whole stream into one string and builds one
 * Behavior per array element from its fields. Depending on event_type and action_type, it also
 * fills each Behavior's nested booklist items and contributors. The CATALOG constants are plain
 * int codes kept beside the list, and parse does not read them. getBehaviorList hands out the same
 * list object that parse appends to.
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

public class BehaviorList extends Entity {

	// 分类：热门书单
	public final static int CATALOG_HOT_BOOKLIST = 1;

	// 分类：最新零关注书单
	public final static int CATALOG_ZERO_BOOKLIST = 2;
	
	// 分类：我关注的书单
	public final static int CATALOG_FOLLOWED_BOOKLIST = 3;

	// 分类：我创建的书单
	public final static int CATALOG_CREATED_BOOKLIST = 4;

	// 分类：参与的书单
	public final static int CATALOG_PART_BOOKLIST = 5;


	
	/**
	 * Set by parse to the number of array elements, the same value that is stored in
	 * behavior_count.
	 */
	private int page_size;
	private int behavior_count;
	/**
	 * Created empty with the object, so parse can append through the getter without a null check.
	 */
	private List<Behavior> behavior_list = new ArrayList<Behavior>();

	
	public int getPageSize() {
		return page_size;
	}

	
	public int getBehaviorCount(){
		return behavior_count;
	}
	
	public List<Behavior> getBehaviorList() {
		return behavior_list;
	}

	/**
	 * Reads the whole stream as text, joining lines without separators, and expects a JSON array
	 * at the top level. On a JSONException the error is printed and thrown as AppException.json.
	 */
	public static BehaviorList parse(InputStream inputStream)
			throws IOException, AppException {
		
		BehaviorList my_behavior_list = new BehaviorList();
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder responseStrBuilder = new StringBuilder();

		String inputStr;
		while ((inputStr = streamReader.readLine()) != null)
			responseStrBuilder.append(inputStr);

		String strResult = responseStrBuilder.toString();
		try {
			// A top-level JSON object or any non-array text makes this constructor throw
			// JSONException, which the catch below wraps in an AppException.
			JSONArray json_arr = new JSONArray(strResult);
			my_behavior_list.page_size = json_arr.length();
			my_behavior_list.behavior_count = json_arr.length();
			for (int i = 0; i < json_arr.length(); i++) {

				Behavior behavior = new Behavior();
				JSONObject behavior_json_obj = json_arr.optJSONObject(i);
				// The id is read as a string and converted with StringUtils.toInt, passing 0 as
				// the second argument. user_id and target_id below use optInt, which yields 0 when
				// the key is missing or not numeric.
				behavior.id =  StringUtils.toInt(behavior_json_obj.optString("id"), 0);
				behavior.setUserId(behavior_json_obj.optInt("user_id"));
				behavior.setUserName(behavior_json_obj.optString("user_name"));
				behavior.setUserAvatar(behavior_json_obj.optString("user_avatar"));
				// action_type is kept in a local because it decides which nested arrays are parsed
				// below and whether the target fields are read again.
				int action_type =StringUtils.toInt(behavior_json_obj.optString("action_type"), 0);
				behavior.setActionType(action_type);
				behavior.setAction(behavior_json_obj.optString("action"));
				behavior.setTargetId(behavior_json_obj.optInt("target_id"));
				behavior.setTargetTitle(behavior_json_obj.optString("target_title"));
				behavior.setTargetUrl(behavior_json_obj.optString("target_url"));
				behavior.setTargetImgUrl(behavior_json_obj.optString("target_img_url"));
				behavior.setTargetPid(behavior_json_obj.optInt("target_pid"));
				behavior.setTargetPtitle(behavior_json_obj.optString("target_ptitle"));
				behavior.setTime(behavior_json_obj.optString("time"));
				// optString gives an empty string for a missing key, so a record without
				// event_type takes this branch, where action types 2, 4 and 6 carry nested arrays.
				// Any other event_type uses 1, 4 and 5 instead. For example, action_type 2 gets
				// its booklistitems only when event_type is absent or empty, while 4 gets them in
				// both cases.
				if(behavior_json_obj.optString("event_type").isEmpty()){
					if((action_type == 2) || (action_type == 4) || (action_type == 6) ){
					// optJSONArray returns null for a missing or non-array key, so the null check
					// skips the loop instead of failing the whole parse.
					JSONArray booklistitems_json_objs = behavior_json_obj.optJSONArray("booklistitems");
					if(booklistitems_json_objs!=null){
					for (int j = 0; j < booklistitems_json_objs.length(); j++) {
						BooklistItem booklist_item = new BooklistItem();
						JSONObject booklist_item_json_obj = booklistitems_json_objs.optJSONObject(j);
						booklist_item.setBookId(booklist_item_json_obj.optInt("book_id"));
						booklist_item.setTitle(booklist_item_json_obj.optString("book_title"));
						booklist_item.setBookImageUrl(booklist_item_json_obj.optString("book_image_url"));
						booklist_item.setBookRating(booklist_item_json_obj.optString("book_rating"));
						behavior.getBooklistItems().add(booklist_item);
					}}
					// Contributor user ids are stored as strings here, unlike the numeric user id
					// of the Behavior itself.
					JSONArray contributor_json_objs = behavior_json_obj.optJSONArray("contributors");
					if(contributor_json_objs!=null){
					for (int k = 0; k < contributor_json_objs.length(); k++) {
						Contributor contributor = new Contributor();
						JSONObject contributor_json_obj = contributor_json_objs
								.optJSONObject(k);
						contributor.setUserId(contributor_json_obj.optString("user_id"));
						contributor.setUserName(contributor_json_obj.optString("user_name"));
						contributor.setUserAvatar(contributor_json_obj.optString("user_avatar"));
							behavior.getContributors().add(contributor);}}}
				}else{
					// Uses the same field mapping as the branch above; only the set of action
					// types that selects it differs.
					if((action_type == 1) || (action_type == 4) || (action_type == 5)  ){
					JSONArray booklistitems_json_objs = behavior_json_obj.optJSONArray("booklistitems");
					if(booklistitems_json_objs!=null){
					for (int j = 0; j < booklistitems_json_objs.length(); j++) {
						BooklistItem booklist_item = new BooklistItem();
						JSONObject booklist_item_json_obj = booklistitems_json_objs.optJSONObject(j);
						booklist_item.setBookId(booklist_item_json_obj.optInt("book_id"));
						booklist_item.setTitle(booklist_item_json_obj.optString("book_title"));
						booklist_item.setBookImageUrl(booklist_item_json_obj.optString("book_image_url"));
						booklist_item.setBookRating(booklist_item_json_obj.optString("book_rating"));
						behavior.getBooklistItems().add(booklist_item);
					}}
					JSONArray contributor_json_objs = behavior_json_obj.optJSONArray("contributors");
					if(contributor_json_objs!=null){
					for (int k = 0; k < contributor_json_objs.length(); k++) {
						Contributor contributor = new Contributor();
						JSONObject contributor_json_obj = contributor_json_objs
								.optJSONObject(k);
						contributor.setUserId(contributor_json_obj.optString("user_id"));
						contributor.setUserName(contributor_json_obj.optString("user_name"));
						contributor.setUserAvatar(contributor_json_obj.optString("user_avatar"));
						behavior.getContributors().add(contributor);}}}
				}
				/*
				 * 对于这几种行为，重新设置目标图片与目标父标题
				 */
				if((action_type == 5) || (action_type == 7) || (action_type == 8)){
					behavior.setTargetImgUrl(behavior_json_obj.optString("target_img_url"));
					behavior.setTargetPtitle(behavior_json_obj.optString("target_ptitle"));
				}
				
				// Runs for every record after the action-specific step, so the target image url
				// ends as the record's target_img_url, or as an empty string when that key is
				// missing.
				behavior.setTargetImgUrl(behavior_json_obj.optString("target_img_url"));
				
				// Records are appended in array order, so list positions match the JSON element
				// indices.
				my_behavior_list.getBehaviorList().add(behavior);

			}
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
			// The error is printed and then wrapped, and nothing is returned, so callers never
			// receive a partly filled list.
			throw AppException.json(e);
		}
		return my_behavior_list;
	}
}
