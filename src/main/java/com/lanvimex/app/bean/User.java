/*
 * Holds a user's profile and counters and builds one in parse from the server's user-information
 * JSON object. AppContext.getUserInfo calls parse on the response stream and caches the User by
 * Java serialization, under user_ plus the uid, so every field must stay serializable. Apart from
 * parse the class has only getters and setters, which store values without checks.
 */
package com.lanvimex.app.bean;

import com.lanvimex.app.AppException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Entity {
	
	private String user_nickname;//昵称
	private String user_email;//登录邮箱
	private String user_jointime;//注册时间
	private String user_summary;//用户的一句话介绍
	private String user_avatar;//用户头像
	private String user_location;//现居地
	private int gender;//性别
	private int favorite_count;//喜欢书数量
	private int friends_count;//关注数量
	private int followers_count;//粉丝数量
	
	private int fbl_count;//关注列表数量
	private int cbl_count;//创建列表数量
	private int pbl_count;//部分列表数量
	
	private int vote_up_count;//赞数量
	private int be_voted_count;//被赞数量
	
	private int login_count;//登录次数
	private String last_login_time;//上次登录时间
	
	private boolean follow_status;//当前登录用户是否已关注
	private int relation;//关系：1互粉 2已关注 3未关注 4粉丝
	
	public  int getGender() {
		return gender;
	}
	public  void setGender(int gender) {
		this.gender = gender;
	}
	public String getJointime() {
		return user_jointime;
	}
	public void setJointime(String jointime) {
		this.user_jointime = jointime;
	}

	public String getSummary() {
		return user_summary;
	}
	public void setSummary(String summary) {
		this.user_summary = summary;
	}
	public String getEmail() {
		return user_email;
	}
	public void setEmail(String my_email) {
		this.user_email = my_email;
	}
	public String getNickName() {
		return user_nickname;
	}
	public void setNickName(String name) {
		this.user_nickname = name;
	}

	public String getUserAvatar() {
		return user_avatar;
	}
	public void setUserAvatar(String face) {
		this.user_avatar = face;
	}
	
	public String getLocation() {
		return user_location;
	}
	public void setLocation(String from) {
		this.user_location = from;
	}
	public int getFavoriteCount() {
		return favorite_count;
	}
	public void setFavoritecount(int favoritecount) {
		this.favorite_count = favoritecount;
	}
	public int getFriendCount() {
		return friends_count;
	}
	public void setFriendCount(int friendcount) {
		this.friends_count = friendcount;
	}
	public int getFollowerCount() {
		return followers_count;
	}
	public void setFollowerCount(int followerscount) {
		this.followers_count = followerscount;
	}
	public int getFBLCount() {
		return fbl_count;
	}
	public void setFBLCount(int fbl_count) {
		this.fbl_count = fbl_count;
	}
	public int getCBLCount() {
		return cbl_count;
	}
	public void setCBLCount(int cbl_count) {
		this.cbl_count = cbl_count;
	}
	public int getPBLCount() {
		return pbl_count;
	}
	public void setPBLCount(int pbl_count) {
		this.pbl_count = pbl_count;
	}
	public void setVoteUpCount(int vote_up_count) {
		this.vote_up_count = vote_up_count;
	}
	public int getVoteUpCount() {
		return vote_up_count;
	}
	public void setBeVotedCount(int be_voted_count) {
		this.be_voted_count = be_voted_count;
	}
	public int getBeVotedCount() {
		return be_voted_count;
	}
	public void setLoginCount(int login_count) {
		this.login_count = login_count;
	}
	public int getLoginCount() {
		return login_count;
	}
	public String getLastLoginTime() {
		return last_login_time;
	}
	public void setLastLoginTime(String login_time) {
		this.last_login_time = login_time;
	}
	
	public boolean getFollowStatus() {
		return follow_status;
	}
	public void setFollowStatus(boolean follow_status) {
		this.follow_status = follow_status;
	}
	public int getRelation() {
		return relation;
	}
	public void setRelation(int relation) {
		this.relation = relation;
	}
	
	/**
	 * Reads the whole stream, parses it as one JSON object and copies its fields into a new User.
	 * Every key read with getInt or getString is required. If one is missing or has the wrong
	 * type, the JSONException stops parsing and no partly filled User is returned.
	 */
	public static User parse(InputStream my_input_stream) throws IOException, AppException {
		User my_profile = new User();
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(my_input_stream));
		StringBuilder responseStrBuilder = new StringBuilder();
        
        String inputStr;
        while ((inputStr = streamReader.readLine()) != null) responseStrBuilder.append(inputStr);
        
        JSONObject my_profile_json_obj;
		try {
			my_profile_json_obj = new JSONObject(responseStrBuilder.toString());
			// id is the inherited Entity field, which has no setter, so it is assigned directly.
			my_profile.id = my_profile_json_obj.getInt("id");
		    my_profile.setEmail(my_profile_json_obj.getString("email"));
		    my_profile.setNickName(my_profile_json_obj.getString("nickname"));
		    my_profile.setLocation(my_profile_json_obj.getString("location"));
		    my_profile.setSummary(my_profile_json_obj.getString("summary"));
		    my_profile.setUserAvatar(my_profile_json_obj.getString("avatar_remote"));
		    // create_time is stored as the join time string without conversion.
		    my_profile.setJointime(my_profile_json_obj.getString("create_time"));
		    my_profile.setFavoritecount(my_profile_json_obj.getInt("favorite_count"));
		    my_profile.setFriendCount(my_profile_json_obj.getInt("friends_count"));
		    my_profile.setFollowerCount(my_profile_json_obj.getInt("followers_count"));
		    
		    my_profile.setFBLCount(my_profile_json_obj.getInt("fbl_count"));
		    my_profile.setCBLCount(my_profile_json_obj.getInt("cbl_count"));
		    my_profile.setPBLCount(my_profile_json_obj.getInt("pbl_count"));
		    
		    my_profile.setVoteUpCount(my_profile_json_obj.getInt("vote_up_count"));
		    my_profile.setBeVotedCount(my_profile_json_obj.getInt("be_voted_count"));
		    
		    my_profile.setLoginCount(my_profile_json_obj.getInt("login_count"));
		    my_profile.setLastLoginTime(my_profile_json_obj.getString("last_login_time"));
		    // follow_status alone uses optBoolean, so a response without it gives false instead of
		    // failing.
		    my_profile.setFollowStatus(my_profile_json_obj.optBoolean("follow_status"));
		    
		} catch (JSONException e) {
			// The error is printed to standard output and its stack trace is logged before it is
			// wrapped; the caller sees only the AppException.
			System.out.println("Jsons parse error !");
			e.printStackTrace();
			throw AppException.json(e);
		}
		return my_profile;
	}

}
