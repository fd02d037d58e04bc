/*
 * Carries the message passed to the dialog listener's onError; serialVersionUID fixes its
 * serialized form.
 */
package com.lanvimex.oauth;

/**
 * 授权页面加载出错或授权被拒绝
 */
public class OAuthDialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public OAuthDialogError(String message) {
		super(message);
	}
}
