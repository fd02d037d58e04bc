/*
 * String helpers for parsing server timestamps, turning them into relative Chinese labels,
 * checking for blank text and parsing integers leniently. friendly_time builds on toDate, and both
 * use per-thread SimpleDateFormat instances because that class is not thread-safe.
 */
package com.lanvimex.app.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 字符串操作工具包
 */
public class StringUtils {

	/**
	 * One formatter per thread, created on the first get, so worker and UI threads never share a
	 * parser's internal state.
	 */
	private final static ThreadLocal<SimpleDateFormat> dateFormater = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	private final static ThreadLocal<SimpleDateFormat> dateFormater2 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	/**
	 * 将服务端的时间字符串（yyyy-MM-dd HH:mm:ss）转为日期，格式不符时返回 null
	 */
	public static Date toDate(String sdate) {
		if (isEmpty(sdate))
			return null;
		try {
			return dateFormater.get().parse(sdate);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 以友好的方式显示时间：刚刚、几分钟前、几小时前、昨天、前天、几天前，更早的显示日期
	 */
	public static String friendly_time(String sdate) {
		Date time = toDate(sdate);
		if (time == null) {
			return "";
		}
		Calendar cal = Calendar.getInstance();
		// Milliseconds from the timestamp to now; negative when the time lies in the future.
		long diff = cal.getTimeInMillis() - time.getTime();
		// 同一天内按小时、分钟显示
		if (dateFormater2.get().format(cal.getTime()).equals(dateFormater2.get().format(time))) {
			// Example: 90 minutes ago gives hour 1 and "1小时前"; 30 seconds ago gives hour 0 and 0
			// minutes, raised to "1分钟前".
			int hour = (int) (diff / 3600000);
			if (hour == 0)
				return Math.max(diff / 60000, 1) + "分钟前";
			return hour + "小时前";
		}
		// Moving cal to today's midnight measures days from the start of today, so day labels
		// follow the calendar rather than 24-hour spans.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Example: yesterday at 22:00 is 2 hours before midnight, 0 full days plus 1 gives 1
		// ("昨天"); two days ago at 10:00 is 38 hours before, 1 plus 1 gives 2 ("前天"); more than 10
		// days falls back to the date.
		long days = (cal.getTimeInMillis() - time.getTime()) / 86400000 + 1;
		// A future time on another day shows its date instead of a relative label.
		if (diff < 0) {
			return dateFormater2.get().format(time);
		} else if (days == 1) {
			return "昨天";
		} else if (days == 2) {
			return "前天";
		} else if (days <= 10) {
			return days + "天前";
		}
		return dateFormater2.get().format(time);
	}

	/**
	 * 判断字符串是否为空：null、空串或只含空白字符
	 */
	public static boolean isEmpty(String input) {
		if (input == null || "".equals(input))
			return true;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Only space, tab, carriage return and line feed count as blank; any other character,
			// including other whitespace, makes the string non-empty.
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 字符串转整数，失败时返回默认值
	 */
	public static int toInt(String str, int defValue) {
		try {
			// Any exception, including the one for a null or non-numeric string, falls through to
			// defValue.
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		return defValue;
	}

	/**
	 * 对象转整数，null 或非整数返回 0
	 */
	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		return toInt(obj.toString(), 0);
	}
}
