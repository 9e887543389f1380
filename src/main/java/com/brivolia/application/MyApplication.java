/*
 * Application subclass that keeps its current instance in a static field, listens on the default
 * EventBus for logout events, and reads the app's own version name and code from PackageManager.
 * getInstance returns null until onCreate has run, and getContext needs onCreate to have run first
 * because it dereferences that instance.
 */
package com.brivolia.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brivolia.doctor.activity.LogoutActivity;
import com.brivolia.doctor.refactor.core.eventbus.SubscribedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 应用入口
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// If an earlier instance is still registered, unregister it so only the current instance
		// handles logout events.
		if (instance != null) {
			EventBus.getDefault().unregister(instance);
		}
		instance = this;
		// Registration makes onLogout receive SubscribedEvent.Logout posts, delivered on the main
		// thread.
		EventBus.getDefault().register(this);
	}

	/**
	 * 需要退出登录（退出 IM、修改登录密码后）：打开退出提示页，由它退出 IM、清除登录信息并退出应用
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLogout(SubscribedEvent.Logout event) {
		Intent intent = new Intent(this, LogoutActivity.class);
		// The activity is started from the Application context rather than an Activity, so Android
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	/**
	 * 版本名称
	 */
	public String getVersionName() {
		PackageInfo info = getPackageInfo();
		// An empty string is returned when the package info lookup fails.
		return info == null ? "" : info.versionName;
	}

	/**
	 * 版本号
	 */
	public int getVersionNumber() {
		PackageInfo info = getPackageInfo();
		// Zero is returned when the package info lookup fails.
		return info == null ? 0 : info.versionCode;
	}

	private PackageInfo getPackageInfo() {
		try {
			// Flags 0 asks for no extra sections. NameNotFoundException turns into null, which the
			// two getters map to "" and 0.
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
