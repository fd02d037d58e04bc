/*
 * Callback contract for an authorization dialog, with one method each for success with the
 * returned values, dialog error, cancellation and OAuth failure.
 */
package com.lanvimex.oauth;

import android.os.Bundle;

public interface OAuthDialogListener {

	public abstract void onComplete(Bundle values);

	public abstract void onError(OAuthDialogError e);

	public abstract void onCancel();

	public abstract void onAuthException(OAuthException e);

}
