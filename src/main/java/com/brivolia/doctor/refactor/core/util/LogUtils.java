/*
 * Helpers that name a log tag after a class's simple name and write debug lines to Logcat.
 */
package com.brivolia.doctor.refactor.core.util;

import android.util.Log;

/**
 * 日志工具，TAG 由类名生成
 */
public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }
}
