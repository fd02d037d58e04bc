/*
 * Draws text in link style, colour rgb(0x33, 0x66, 0x99) and no underline; the empty onClick is
 * what makes it a marker only.
 */
package com.lanvimex.app.widget;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 只作醒目标记的文字片段：蓝色、无下划线，点击不做处理，交给所在行的点击事件
 */
public class NoClickableSpan extends ClickableSpan {

	/**
	 * @param text 被标记的文字
	 */
	public NoClickableSpan(String text) {
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(Color.rgb(0x33, 0x66, 0x99));
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget) {
	}
}
