/*
 * Holds one activity feed entry as plain fields, filled through the setters by whichever parser
 * builds the feed. As an Entity it also carries an id, a cache key and a Notice, and it is
 * Serializable, so it can be stored with cached data.
 */
package com.lanvimex.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条用户动态：谁（user）做了什么（action）对哪个目标（target），目标可带父目标（书单）与书籍封面
 */
public class Behavior extends Entity {

	private int user_id;
	private String user_name;
	private String user_avatar;
	private int action_type;
	private String action;
	private int target_id;
	private String target_title;
	private String target_url;
	private String target_img_url;
	/**
	 * target_pid and target_ptitle describe the target's parent; they stay 0 and null when no
	 * parent was set.
	 */
	private int target_pid;
	private String target_ptitle;
	/**
	 * The time is kept as the string received, not parsed.
	 */
	private String time;
	private int appClient;
	/**
	 * Both lists start empty and their getters return these same objects, so callers add items to
	 * them directly; no setter replaces them.
	 */
	private List<BooklistItem> booklist_items = new ArrayList<BooklistItem>();
	private List<Contributor> contributors = new ArrayList<Contributor>();

	public List<BooklistItem> getBooklistItems() {
		return booklist_items;
	}
	public List<Contributor> getContributors() {
		return contributors;
	}
	public int getUserId() {
		return user_id;
	}
	public void setUserId(int userId) {
		this.user_id = userId;
	}
	public String getUserName() {
		return user_name;
	}
	public void setUserName(String userName) {
		this.user_name = userName;
	}
	public String getUserAvatar() {
		return user_avatar;
	}
	public void setUserAvatar(String userAvatar) {
		this.user_avatar = userAvatar;
	}
	public int getActionType() {
		return action_type;
	}
	public void setActionType(int actionType) {
		this.action_type = actionType;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public int getTargetId() {
		return target_id;
	}
	public void setTargetId(int targetId) {
		this.target_id = targetId;
	}
	public String getTargetTitle() {
		return target_title;
	}
	public void setTargetTitle(String targetTitle) {
		this.target_title = targetTitle;
	}
	public void setTargetUrl(String targetUrl) {
		this.target_url = targetUrl;
	}
	public String getTargetImgUrl() {
		return target_img_url;
	}
	public void setTargetImgUrl(String targetImgUrl) {
		this.target_img_url = targetImgUrl;
	}
	public int getTargetPid() {
		return target_pid;
	}
	public void setTargetPid(int targetPid) {
		this.target_pid = targetPid;
	}
	public String getTargetPtitle() {
		return target_ptitle;
	}
	public void setTargetPtitle(String targetPtitle) {
		this.target_ptitle = targetPtitle;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public int getAppClient() {
		return appClient;
	}
}
