/*
 * Formats doubles as fixed-point decimal strings rounded half-up, with two places unless a scale
 * is given.
 */
package com.brivolia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字格式化工具
 */
public class NumberUtils {

	/**
	 * 保留两位小数（四舍五入），如 12.3 为 "12.30"
	 */
	public static String numberFormat(double number) {
		return numberFormat(number, 2);
	}

	/**
	 * 保留 scale 位小数（四舍五入），如 (3.14159, 2) 为 "3.14"
	 */
	public static String numberFormat(double number, int scale) {
		if (Double.isNaN(number) || Double.isInfinite(number)) {
			return String.valueOf(number);
		}
		// Building from the decimal text makes 2.675 round to "2.68", and toPlainString keeps
		// exponent notation out of the result.
		return new BigDecimal(String.valueOf(number)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}
}
