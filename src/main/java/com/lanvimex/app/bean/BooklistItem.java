/*
 * Holds one book entry inside a book list or bookshelf, with a numeric id and the rating kept as
 * text.
 */
package com.lanvimex.app.bean;

public class BooklistItem extends Entity{
	
	private int book_id;
	private String book_title;
	private String book_image_url;
	private String book_rating;
	
	//getter and setter
	public String getTitle() {
		return book_title;
	}
	public void setTitle(String title) {
		this.book_title = title;
	}
	
	public int getBookId() {
		return book_id;
	}
	public void setBookId(int bookId) {
		this.book_id = bookId;
	}
	
	public String getBookImageUrl() {
		return book_image_url;
	}
	public void setBookImageUrl(String bookImageUrl) {
		this.book_image_url = bookImageUrl;
	}
	
	public String getBookRating() {
		return this.book_rating;
	}
	public void setBookRating(String book_rating) {
		this.book_rating = book_rating;
	}
}
