/*
 * A Token built from a token and a secret; Token's constructor keeps only the token part.
 */
package com.lanvimex.oauth;

/**
 * 已得到的访问令牌，由令牌与密钥构成
 */
public class AccessToken extends Token {

	public AccessToken(String token, String secret) {
		super(token, secret);
	}
}
