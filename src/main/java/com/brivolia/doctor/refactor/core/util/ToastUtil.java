/*
 * Shows short or long toasts through the Context from MyApplication.getContext(); calls must come
 * from a thread with a Looper, usually the main thread.
 */
package com.brivolia.doctor.refactor.core.util;

import android.widget.Toast;

import com.brivolia.application.MyApplication;

/**
 * 用应用的 Context 弹出 Toast，不需要调用方持有 Activity
 */
public class ToastUtil {

    public static void showShort(String message) {
        Toast.makeText(MyApplication.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(String message) {
        Toast.makeText(MyApplication.getContext(), message, Toast.LENGTH_LONG).show();
    }
}
