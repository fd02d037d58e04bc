/*
 * A text span that, when tapped, starts the Intent given at construction through the stored
 * Context, so the same Intent is launched on every tap.
 */
package com.lanvimex.app.widget;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 点击后打开给定 Intent 的文字片段
 */
public class MyClickableSpan extends ClickableSpan {

	private Context mContext;
	private Intent mIntent;

	public MyClickableSpan(Context context, Intent intent) {
		mContext = context;
		mIntent = intent;
	}

	@Override
	public void onClick(View widget) {
		mContext.startActivity(mIntent);
	}
}
