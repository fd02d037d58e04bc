/*
 * Reuses DoubanDialog's redirect handling with QC's redirect address and exchanges the code
 * through QC; mDouban stays null in this subclass.
 */
package com.lanvimex.oauth;

import android.content.Context;

/**
 * QQ 授权对话框：流程同豆瓣，换取令牌走 QC
 */
public class QCDialog extends DoubanDialog {

	private QC mQC;

	public QCDialog(QC qc, Context context, String url, OAuthDialogListener listener) {
		super(context, url, qc.getRedirectUrl(), listener);
		mQC = qc;
	}

	@Override
	protected String getOauth2AccessToken(String code) throws OAuthException {
		return mQC.getOauth2AccessToken(getContext(), code);
	}
}
