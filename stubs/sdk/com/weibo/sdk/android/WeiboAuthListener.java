/*
 * Stand-in for the Sina Weibo Android SDK (no registry serves it): only what SinaWeiboHelper calls.
 * Authorization result callbacks, run on the main thread.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	/** values holds access_token, expires_in (seconds) and uid, all as strings. */
	void onComplete(Bundle values);

	void onError(String message);
}
