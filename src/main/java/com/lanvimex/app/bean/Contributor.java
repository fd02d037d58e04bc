/*
 * Holds one user's id, name and avatar value as plain strings, set and read through getters and
 * setters with no checks or parsing.
 */
package com.lanvimex.app.bean;

/**
 * 简书阁用户信息
 * 
 */
public class Contributor extends Entity {
	private String user_id;
	private String user_name;
	private String user_avatar;
	
	public String getUserId() {
		return this.user_id;
	}
	public void setUserId(String userId) {
		this.user_id = userId;
	}
	
	public String getUserName() {
		return this.user_name;
	}
	
	public void setUserName(String userName) {
		this.user_name = userName;
	}
	
	public String getUserAvatar() {
		return this.user_avatar;
	}
	
	public void setUserAvatar(String userAvatarPic) {
		this.user_avatar = userAvatarPic;
	}
}
