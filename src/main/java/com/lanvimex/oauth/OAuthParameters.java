/*
 * Keeps keys and values in two parallel lists that add always grows together, so index i in both
 * lists is one pair and encodeUrl writes the pairs in insertion order; an index out of range
 * throws from the list.
 */
package com.lanvimex.oauth;

import java.util.ArrayList;
import java.util.List;

/**
 * 有序的请求参数列表，同名参数可以重复
 */
public class OAuthParameters {

	private List<String> mKeys = new ArrayList<String>();
	private List<String> mValues = new ArrayList<String>();

	public void add(String key, String value) {
		mKeys.add(key);
		mValues.add(value);
	}

	public int size() {
		return mKeys.size();
	}

	public String getKey(int location) {
		return mKeys.get(location);
	}

	public String getValue(int location) {
		return mValues.get(location);
	}
}
