/*
 * Builds a type-named folder under an app root on external storage, creating it with its parents,
 * and returns the path whether or not creation succeeded.
 */
package com.brivolia.util;

import android.os.Environment;

import java.io.File;

/**
 * 文件目录工具
 */
public class FileUtil {
	/** 应用在外部存储上的根目录 */
	private static final String ROOT_DIR = "brivolia";

	/**
	 * 按类型（如 "audio"）取应用的文件目录，不存在就创建，返回目录路径（末尾不带 /）
	 */
	public static String getFileDirPathByType(String type) {
		File dir = new File(new File(Environment.getExternalStorageDirectory(), ROOT_DIR), type);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
