/*
 * Formats, parses and measures dates with SimpleDateFormat in the Chinese locale, and computes
 * ages in whole years. Each call creates its own formatter, so no formatter is shared between
 * threads.
 */
package com.brivolia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具
 */
public class UtilDate {
	/** 日期，如 2016-05-01 */
	public static final String DATE_EN = "yyyy-MM-dd";
	/** 日期和时间，如 2016-05-01 08:30:00 */
	public static final String SOMEDATEANDTIME_EN = "yyyy-MM-dd HH:mm:ss";
	/** 分:秒，如 01:15 */
	public static final String TIME_WITHOUT_HOUR_EN = "mm:ss";

	/**
	 * 按格式把日期转成字符串
	 */
	public static String formateDateToString(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * 按格式解析字符串，解析不了返回 null
	 */
	public static Date stringToDate(String str, String pattern) {
		if (str == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 把毫秒数按格式输出，用于时长（按 GMT 计算，不受时区影响），如 75000 毫秒按 mm:ss 为 01:15
	 */
	public static String long2String(long millis, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		// Rendering in GMT turns the epoch offset into the duration itself; "mm:ss" wraps at an
		// hour, so 3675000 ms also prints "01:15".
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	/**
	 * 按生日算周岁，生日为 null 时返回 0
	 */
	public static int getAge(Date birthday) {
		if (birthday == null) {
			return 0;
		}
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH), birthMonth = birth.get(Calendar.MONTH);
		// Months are compared before days; e.g. a year difference of 24, with the birthday on the
		// 15th of this month and today the 10th, gives 23.
		if (nowMonth < birthMonth || (nowMonth == birthMonth
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			// 今年生日还没到
			age--;
		}
		// A birthday in the future yields 0 instead of a negative age.
		return age < 0 ? 0 : age;
	}
}
