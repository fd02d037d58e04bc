/*
 * Turns face codes in text into inline pictures. For each map entry, the value is looked up as a
 * drawable resource name in the app's package, and every occurrence of the key in the text gets an
 * image span over its characters. Entries whose drawable is not found are skipped, so their codes
 * stay as plain text.
 */
package com.lanvimex.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.Map;

/**
 * 把文字中的表情代码（如“[哭]”）换成同名 drawable 图片；没有对应图片的代码保留原文
 */
public class ImageSpan {

	private Context mContext;
	/**
	 * Keys are the codes searched for in the text; values are drawable resource names.
	 */
	private Map<String, String> mFaceMap;

	public ImageSpan(Context context, Map<String, String> faceMap) {
		mContext = context;
		mFaceMap = faceMap;
	}

	public Spanned getImageSpan(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		String str = text.toString();
		for (Map.Entry<String, String> face : mFaceMap.entrySet()) {
			int resId = mContext.getResources().getIdentifier(face.getValue(), "drawable", mContext.getPackageName());
			if (resId == 0)
				continue;
			// Each search starts at start + 1, so every occurrence is found, overlapping ones
			// included; for example, key "[a]" in "[a][a]" gets spans at 0 and 3.
			for (int start = str.indexOf(face.getKey()); start >= 0; start = str.indexOf(face.getKey(), start + 1)) {
				// The drawable is fetched once per occurrence, so each span holds its own Drawable
				// object with its own bounds.
				Drawable drawable = mContext.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				builder.setSpan(new android.text.style.ImageSpan(drawable), start, start + face.getKey().length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
}
