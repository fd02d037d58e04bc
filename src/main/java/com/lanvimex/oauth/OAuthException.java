/*
 * Checked exception for OAuth failures. Besides the usual message and cause, it carries an
 * optional integer status code that callers can read back or set later.
 */
package com.lanvimex.oauth;

public class OAuthException extends Exception {

	private static final long serialVersionUID = 475022994858770424L;

	/**
	 * -1 means no status was given; only the constructors that take statusCode, and setStatusCode,
	 * change it.
	 */
	private int statusCode = -1;



	public OAuthException() {
		super();
	}

	public OAuthException(int statusCode) {
		super();
		this.statusCode = statusCode;
	}

	public OAuthException(Exception ex) {
		super(ex);
	}

	public OAuthException(String msg) {
		super(msg);
	}

	public OAuthException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public OAuthException(String msg, Exception ex) {
		super(msg, ex);
	}

	public OAuthException(String msg, Exception ex, int statusCode) {
		super(msg, ex);
		this.statusCode = statusCode;
	}

	public OAuthException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public OAuthException(Throwable throwable) {
		super(throwable);
	}


	
	public int getStatusCode()
	{
		return statusCode;
	}

	public   void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

}
