/*
 * Static helpers that build styled text for TextView and EditText widgets and write it straight
 * into the given view. The list-based methods join the pieces with a space after each one. They
 * put a span over every piece that has a mark or an Intent and install LinkMovementMethod so those
 * spans react to taps. setImgTextView and the haveImg branch of setCustomText pass the text to
 * ImageSpan along with the shared static faceMap, then show the Spanned that it returns.
 */
package com.lanvimex.app.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomTextView {

	/**
	 * One piece of text for the first setClickableTextView overload; is_mark decides whether the
	 * piece gets a NoClickableSpan.
	 */
	public static class divText{
		public String text;
		public boolean is_mark;
	}
	/**
	 * Shared lookup from bracketed tokens to names, passed to every ImageSpan created here; it is
	 * filled once in the static block below and no method here changes it.
	 */
	private static Map<String, String> faceMap = new HashMap<String, String>();

	static {
		faceMap.put("[哭]", "face_1"); faceMap.put("[怒]", "face_2");
	}

	/**
	 * A null list leaves the view untouched, and pieces with null or empty text are skipped
	 * without adding their separator space.
	 */
	public static void setClickableTextView(Context mContext, TextView txtView,
			List<divText> url_mark) {
		if(url_mark!=null){
			SpannableStringBuilder stringBuilder = 	new SpannableStringBuilder();
			for(int i = 0,len = url_mark.size(); i < len; i++) {
				divText div_text = url_mark.get(i);
				if(!TextUtils.isEmpty(div_text.text)) {
					stringBuilder.append(div_text.text);
					if(div_text.is_mark) {
						int endPos = stringBuilder.length();// span 结束位置
						// The span covers only the piece just appended and ends before its
						// separator. For example, after "ab " the builder gets "cd", so the length
						// is 5 and the span is 5 - 2 = 3 to 5.
						int startPos = endPos - div_text.text.length();// span 起始位置
						stringBuilder.setSpan(new NoClickableSpan(div_text.text),
								startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					// The space is appended after setSpan, so it lies outside the span;
					// SPAN_EXCLUSIVE_EXCLUSIVE also stops later appends from widening it.
					stringBuilder.append(" ");
				}
			}									

			txtView.setText(stringBuilder); // 设置setText其实是添加进TextView中
			txtView.setFocusable(true);
			txtView.setMovementMethod(LinkMovementMethod.getInstance()); // 一定要设置，否则点击没有反应
		}
	}

	/**
	 * mentionsName drives the loop and mentionsIntent is read at the same index, so mentionsIntent
	 * must be at least as long; a null Intent leaves that name as plain, non-clickable text.
	 */
	public static void setClickableTextView(Context mContext, TextView txtView,
			List<String> mentionsName, List<Intent> mentionsIntent) {
		if(mentionsName != null && mentionsIntent != null) {
			SpannableStringBuilder stringBuilder = 	new SpannableStringBuilder();
			for(int i = 0,len = mentionsName.size(); i < len; i++) { 
				String mentionTxt = mentionsName.get(i);
				if(!TextUtils.isEmpty(mentionTxt)) {
					stringBuilder.append(mentionsName.get(i));
					Intent intent = mentionsIntent.get(i);
					if(intent != null) {
						int endPos = stringBuilder.length();// span 结束位置
						int startPos = endPos - mentionsName.get(i).length();// span 起始位置
						stringBuilder.setSpan(getClickableSpan(mContext, intent), 
								startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					stringBuilder.append(" ");
				}
			}									

			txtView.setText(stringBuilder); // 设置setText其实是添加进TextView中
			txtView.setFocusable(true);
			txtView.setMovementMethod(LinkMovementMethod.getInstance()); // 一定要设置，否则点击没有反应
		}
	}

	/**
	 * The whole of btnName becomes one clickable span, and btnName must be non-null because its
	 * length is read. Unlike the list overloads, this one does not change focusability.
	 */
	public static void setClickableTextView(Context mContext,TextView txtView, String btnName, Intent intent) {
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(btnName);	
		stringBuilder.setSpan(getClickableSpan(mContext, intent), 
				0, btnName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtView.setText(stringBuilder); // 设置setText其实是添加进TextView中
		txtView.setMovementMethod(LinkMovementMethod.getInstance()); // 一定要设置，否则点击没有反应
	}

	/**
	 * 把字符串列表用空格连接后，将其中的表情替换为图片显示
	 * 
	 * @param mContext Context
	 * @param txtView Textview
	 * @param result String 列表
	 */
	public static void setImgTextView(Context mContext, TextView txtView, List<String> result) {
		// Every entry, the last one included, is followed by a space before the emoticon pass runs
		// on the joined string.
		StringBuilder mesg = new StringBuilder();
		for (int i = 0; i < result.size(); i++) {
			mesg.append(result.get(i)).append(" ");
		}
		setImgTextView(mContext, txtView, mesg.toString());
	}

	/**
	 * 将内容中的表情替换为图片显示
	 * 
	 * @param mContext Context
	 * @param txtView Textview
	 * @param mesg 内容
	 */
	public static void setImgTextView(Context mContext,TextView txtView, String mesg) {
		// A new ImageSpan is built on every call and given faceMap, so it knows which tokens to
		// replace.
		ImageSpan imageSpan = new ImageSpan(mContext, faceMap);
		Spanned s = imageSpan.getImageSpan(mesg);
		txtView.setText(s);
	}

	/**
	 * 将内容中的表情替换为图片显示
	 * 
	 * @param mContext Context
	 * @param txtView EditText
	 * @param mesg 内容
	 */
	public static void setImgTextView(Context mContext,EditText txtView, String mesg) {
		ImageSpan imageSpan = new ImageSpan(mContext, faceMap);
		Spanned s = imageSpan.getImageSpan(mesg);
		txtView.setText(s);
	}

	/**
	 * Wraps the Intent in a MyClickableSpan; every clickable piece built in this class gets its
	 * span from here.
	 */
	public static MyClickableSpan getClickableSpan(final Context mContext, final Intent intent) {
		return new MyClickableSpan(mContext, intent);
	}

	/**
	 * 拼接文本，为有 Intent 的部分加上点击事件，可选地将表情替换为图片
	 */
	public static void setCustomText(Context mContext, Boolean haveImg,
			TextView txtView, List<String> texts, List<Intent> intentList) {
		SpannableStringBuilder spannable = new SpannableStringBuilder();

		if (intentList != null) {
			// texts drives the loop, so intentList must be at least as long as texts.
			for (int i = 0, len = texts.size(); i < len; i++) {
				String mentionTxt = texts.get(i);
				if (!TextUtils.isEmpty(mentionTxt)) {
					spannable.append(texts.get(i));
					Intent intent = intentList.get(i);
					if (intent != null) {
						int endPos = spannable.length();// span 结束位置
						int startPos = endPos - texts.get(i).length();// span 起始位置
						spannable.setSpan(getClickableSpan(mContext, intent),
								startPos, endPos,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					spannable.append(" ");
				}
			}
		} else {
			// With no intents, entries are appended with a space each and no spans, and empty
			// entries are not skipped as they are in the branch above.
			for (String text : texts) {
				spannable.append(text).append(" ");
			}
		}
		// haveImg is a Boolean, so a null value throws NullPointerException on unboxing. The
		// emoticon pass runs over the builder that already holds the click spans.
		if (haveImg) {
			ImageSpan imageSpan = new ImageSpan(mContext, faceMap);

			Spanned s = imageSpan.getImageSpan(spannable);
			txtView.setText(s);
		} else {
			txtView.setText(spannable);
		}

		// The movement method is set after both branches so that the click spans respond to taps
		// whichever text was shown.
		txtView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
