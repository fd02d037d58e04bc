/*
 * Holds one book list: its title, descriptive text, owner, counters and timestamps, plus the book
 * entries and contributors it contains. BooklistList.parse fills the scalar fields through the
 * setters and appends nested entries to the lists returned by getBooklistItems and
 * getContributors. Every scalar field, counts and ids included, is stored as the string taken from
 * the JSON.
 */
package com.lanvimex.app.bean;

import java.util.ArrayList;
import java.util.List;

public class Booklist extends Entity {

	private String title;
	private String keywords;
	private String descs;
	private String user_id;
	private String user_name;
	private String user_avatar;
	/**
	 * The counts are strings, so any arithmetic or numeric sorting must convert them first.
	 */
	private String books_count;
	private String views_count;
	private String followers_count;
	private String comments_count;
	private String vote_up_count;
	private String create_time;
	private String update_time;
	/**
	 * Both lists are created with the object, and the getters return these same lists. Adding to a
	 * returned list therefore changes this Booklist, and no setter replaces them.
	 */
	private List<BooklistItem> booklist_items = new ArrayList<BooklistItem>();
	private List<Contributor> contributors = new ArrayList<Contributor>();
	
	
	public List<BooklistItem> getBooklistItems() {
		return booklist_items;
	}

	public List<Contributor> getContributors() {
		return contributors;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	
	public String getDescs() {
		return descs;
	}
	public void setDescs(String descs) {
		this.descs = descs;
	}
	
	public String getCommentsCount() {
		return comments_count;
	}
	public void setCommentsCount(String commentsCount) {
		this.comments_count = commentsCount;
	}
	
	public String getUserId() {
		return user_id;
	}
	public void setUserId(String userId) {
		this.user_id = userId;
	}
	
	public String getUserName() {
		return user_name;
	}
	public void setUserName(String user_name) {
		this.user_name = user_name;
	}

	public String getUserAvatar() {
		return user_avatar;
	}
	public void setUserAvatar(String userAvatar) {
		this.user_avatar = userAvatar;
	}
	
	public String getBooksCount() {
		return books_count;
	}
	public void setBooksCount(String booksCount) {
		this.books_count = booksCount;
	}
	
	public String getViewsCount() {
		return views_count;
	}
	public void setViewsCount(String viewsCount) {
		this.views_count = viewsCount;
	}
	
	public String getFollowersCount() {
		return followers_count;
	}
	public void setFollowersCount(String followersCount) {
		this.followers_count = followersCount;
	}
	public String getVoteUpCount() {
		return vote_up_count;
	}
	public void setVoteUpCount(String voteUpCount) {
		this.vote_up_count = voteUpCount;
	}
	
	public String getCreateTime() {
		return create_time;
	}
	public void setCreateTime(String createTime) {
		this.create_time = createTime;
	}
	
	public String getUpdateTime() {
		return update_time;
	}
	public void setUpdateTime(String updateTime) {
		this.update_time = updateTime;
	}
}
