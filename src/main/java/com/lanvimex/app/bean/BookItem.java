/*
 * Plain data holder for one book's catalog details, with getters and setters and no logic of its
 * own; BookItemList.parse creates one per JSON element and fills it through the setters.
 */
package com.lanvimex.app.bean;

public class BookItem extends Entity{

	private int book_id;
	private String book_image_url;
	private String book_title;
	private String book_author;
	private String book_publisher;
	private String book_pubdate;
	private String book_isbn;
	/**
	 * The rating is kept as the raw JSON string and not converted to a number.
	 */
	private String book_rating;
	/**
	 * BookItemList.parse fills this from the same "id" key as book_id, as text here and as a
	 * number there.
	 */
	private String subject_id;
	
	//getter and setter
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
		
	/**
	 * getTitle and setTitle read and write book_title.
	 */
	public String getTitle() {
		return book_title;
	}
	public void setTitle(String title) {
		this.book_title = title;
	}
	
	public String getAuthor() {
		return book_author;
	}
	public void setAuthor(String author) {
		this.book_author = author;
	}
	
	public String getPublisher() {
		return book_publisher;
	}
	public void setPublisher(String publisher) {
		this.book_publisher = publisher;
	}
	
	public String getPubdate() {
		return book_pubdate;
	}
	public void setPubdate(String pubdate) {
		this.book_pubdate = pubdate;
	}
	
	public String getIsbn() {
		return book_isbn;
	}
	public void setIsbn(String isbn) {
		this.book_isbn = isbn;
	}
	
	public String getBookRating() {
		return this.book_rating;
	}
	public void setBookRating(String book_rating) {
		this.book_rating = book_rating;
	}
	public String getSubjectId() {
		return subject_id;
	}
	public void setSubjectId(String subject_id) {
		this.subject_id = subject_id;
	}
		

}
