/*
 * Fixed advice phrases offered to the doctor; the list is unmodifiable, so add, remove or set on
 * it throws UnsupportedOperationException.
 */
package com.brivolia.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 常用医嘱（医嘱页的可选项，顺序即显示顺序；每条不含逗号，因为医嘱以逗号拼接保存）
 */
public class DoctorAdviceContent {

	public static final List<String> adviceContents = Collections.unmodifiableList(Arrays.asList(
			"饭前服用",
			"饭后服用",
			"空腹服用",
			"睡前服用",
			"温水送服",
			"分早晚两次服用",
			"忌辛辣",
			"忌生冷",
			"忌油腻",
			"忌烟酒",
			"忌海鲜发物",
			"清淡饮食",
			"注意休息",
			"孕妇慎用",
			"服药期间停用其他药物"));
}
