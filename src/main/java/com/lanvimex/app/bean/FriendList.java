/*
 * Turns the friend-list response, a JSON array of user objects, into Friend rows for
 * ListViewFriendAdapter. AppContext.getFriendList caches the result under a key made of uid,
 * relation and page.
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
 * 好友列表：关注的人（TYPE_FOLLOWER）或粉丝（TYPE_FANS），每人只有编号、昵称、头像、现居地与一句话介绍
 */
public class FriendList extends Entity {

	public final static int TYPE_FOLLOWER = 0x01;
	public final static int TYPE_FANS = 0x02;

	private int page_size;
	private List<Friend> friend_list = new ArrayList<Friend>();

	public int getPageSize() {
		return page_size;
	}

	public List<Friend> getFriendList() {
		return friend_list;
	}

	/**
	 * 解析 JSON 数组；出错时返回已解析的部分
	 */
	public static FriendList parse(InputStream inputStream) throws IOException, AppException {
		FriendList my_friend_list = new FriendList();
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder responseStrBuilder = new StringBuilder();

		String inputStr;
		// Lines are joined with no separator; JSON treats line breaks between tokens as
		// whitespace, so nothing is lost.
		while ((inputStr = streamReader.readLine()) != null)
			responseStrBuilder.append(inputStr);

		try {
			JSONArray json_arr = new JSONArray(responseStrBuilder.toString());
			// page_size counts the items actually returned, e.g. 7 on a short last page, not the
			// size that was asked for.
			my_friend_list.page_size = json_arr.length();
			for (int i = 0; i < json_arr.length(); i++) {
				JSONObject friend_json_obj = json_arr.getJSONObject(i);
				Friend friend = new Friend();
				// Missing fields don't fail: optInt gives 0 and optString gives an empty string.
				friend.id = friend_json_obj.optInt("id");
				friend.name = friend_json_obj.optString("nickname");
				friend.face = friend_json_obj.optString("avatar_remote");
				friend.location = friend_json_obj.optString("location");
				friend.summary = friend_json_obj.optString("summary");
				my_friend_list.friend_list.add(friend);
			}
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
			throw AppException.json(e);
		}
		return my_friend_list;
	}

	/**
	 * Friend inherits id from Entity; the other fields are public for the adapter to read.
	 */
	public static class Friend extends Entity {
		public String name;
		public String face;
		public String location;
		public String summary;
	}
}
