/*
 * A TextView that renders an HTML string and makes the links in it respond to taps; a null string
 * is shown as empty text.
 */
package com.lanvimex.app.widget;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 可显示链接的文本控件：setLinkText 把 HTML 文本中的链接显示为可点击
 */
public class LinkView extends TextView {

	public interface OnLinkClickListener {
		void onLinkClick();
	}

	public LinkView(Context context) {
		super(context);
	}

	public LinkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLinkText(String linkText) {
		setText(Html.fromHtml(linkText == null ? "" : linkText));
		// Without LinkMovementMethod the link spans would still be drawn but would not react to
		// taps.
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
