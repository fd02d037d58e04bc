/*
 * id is assigned by subclass parsers. cacheKey is set by AppContext.cached to the file the object
 * was saved under.
 */
package com.lanvimex.app.bean;

/**
 * 带编号的实体基类，cacheKey 为本地缓存文件的键
 */
public abstract class Entity extends Base {

	protected int id;

	protected String cacheKey;

	public int getId() {
		return id;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
}
