/*
 * Base for activities that lock themselves to portrait and offer a shortcut to the private "data"
 * preferences file.
 */
package com.brivolia.doctor.refactor.core.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import net.tsz.afinal.FinalActivity;

/**
 * 只允许竖屏显示的 Activity 基类
 */
public abstract class AbstractPortraitActivity extends FinalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so any subclass that calls super inherits the portrait
        // lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * 应用默认的 "data" SharedPreferences
     */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences("data", Context.MODE_PRIVATE);
    }
}
