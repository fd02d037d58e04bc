/*
 * Header factory for OAuth 2.0 calls. The authorization value is "OAuth2 " followed by the token
 * string, or null when no token is given. It produces no signature list, an empty signature and no
 * additional parameters.
 */
package com.lanvimex.oauth;

public class OAuth2AccessTokenHeader extends HttpHeaderFactory {
	public OAuth2AccessTokenHeader() {
		super();
	}

	@Override
	public String getWeiboAuthHeader(String method, String url,
			OAuthParameters postParams, String consumer_key,
			String consumer_secret, Token token) throws OAuthException {
		if(token==null)
			return null;
		return   "OAuth2 " + token.getToken();
	}

	public OAuthParameters generateSignatureList(OAuthParameters bundle) {
		// No implementation
		return null;
	}

	public String generateSignature(String seed, Token token)
			throws OAuthException {
		// No signature is necessary
		return "";
	}
	@Override
	public void addAdditionalParams(OAuthParameters bundle0,
			OAuthParameters bundle1) {
		// No additional parameters are necessary

	}

}
