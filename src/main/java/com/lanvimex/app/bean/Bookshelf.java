/*
 * Holds book entries in a list that callers fill through getBooklistItems; the title starts as
 * "mybookshelf" until setTitle replaces it.
 */
package com.lanvimex.app.bean;

import java.util.ArrayList;
import java.util.List;

public class Bookshelf extends Entity {
	
	private String title;
	private List<BooklistItem> booklist_items = new ArrayList<BooklistItem>();
	
	
	public Bookshelf(){
		title = "mybookshelf";
	}
	
	public List<BooklistItem> getBooklistItems() {
		return booklist_items;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
}
