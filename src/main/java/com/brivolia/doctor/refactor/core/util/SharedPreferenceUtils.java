/*
 * Singleton wrapper over the private "data" preferences file: getInstance keeps one instance per
 * application Context, getters pass defaults straight through, and each setter writes one key with
 * a synchronous commit.
 */
package com.brivolia.doctor.refactor.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读写 "data" 这个 SharedPreferences 文件，与 LoginActivity 等直接用 getSharedPreferences("data", ...) 的地方是同一份数据
 */
public class SharedPreferenceUtils {

    private static final String FILE_NAME = "data";

    private static SharedPreferenceUtils instance;

    private final Context context;
    private final SharedPreferences sharedPreferences;

    private SharedPreferenceUtils(Context context) {
        this.context = context;
        // Opened once per instance; a new instance reopens the file through the new application
        // Context.
        this.sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferenceUtils getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // 应用重新创建后（例如测试中每次新的 Application）换成新的 Context
        if (instance == null || instance.context != appContext) {
            instance = new SharedPreferenceUtils(appContext);
        }
        return instance;
    }

    public String getStringValue(String key, String defValue) {
        // A key stored with another type makes getString throw ClassCastException instead of
        // returning the default.
        return sharedPreferences.getString(key, defValue);
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public int getIntValue(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public void setValue(String key, String value) {
        // commit() writes to disk before returning, so the value is persisted once setValue
        // returns, at the cost of blocking the calling thread.
        sharedPreferences.edit().putString(key, value).commit();
    }

    public void setValue(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public void setValue(String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }
}
