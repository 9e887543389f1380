/*
 * Truncates numeric strings to whole numbers, e.g. "12.99" to "12" and "-3.7" to "-3", and passes
 * non-numbers through unchanged.
 */
package com.brivolia.util;

/**
 * 字符串格式转换
 */
public class StringFormater {

	/**
	 * 把数字字符串转成整数字符串（去掉小数部分），如 "12.00" 为 "12"；不是数字时原样返回
	 */
	public static String coverStringToInt(String str) {
		if (str == null) {
			return "";
		}
		try {
			return String.valueOf((int) Double.parseDouble(str.trim()));
		} catch (NumberFormatException e) {
			return str;
		}
	}
}
