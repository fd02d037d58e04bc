/*
 * Every bean inherits notice, null until set, and serializes it along with itself.
 */
package com.lanvimex.app.bean;

import java.io.Serializable;

/**
 * 实体基类：可序列化，携带服务端返回的通知信息
 */
public abstract class Base implements Serializable {

	protected Notice notice;

	public Notice getNotice() {
		return notice;
	}

	public void setNotice(Notice notice) {
		this.notice = notice;
	}
}
