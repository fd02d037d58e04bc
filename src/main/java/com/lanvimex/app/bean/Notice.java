/*
 * Four counters, each 0 until set. The class is Serializable, so a Notice is written together with
 * whatever Base object carries it.
 */
package com.lanvimex.app.bean;

import java.io.Serializable;

/**
 * 通知信息：@我、留言、评论、新粉丝的数量
 */
public class Notice implements Serializable {

	private int atmeCount;
	private int msgCount;
	private int reviewCount;
	private int newFansCount;

	public int getAtmeCount() {
		return atmeCount;
	}
	public void setAtmeCount(int atmeCount) {
		this.atmeCount = atmeCount;
	}
	public int getMsgCount() {
		return msgCount;
	}
	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}
	public int getReviewCount() {
		return reviewCount;
	}
	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}
	public int getNewFansCount() {
		return newFansCount;
	}
	public void setNewFansCount(int newFansCount) {
		this.newFansCount = newFansCount;
	}
}
