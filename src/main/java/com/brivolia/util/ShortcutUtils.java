/*
 * Asks the launcher, through a broadcast, to add a home-screen shortcut that opens this app with a
 * given icon and label.
 */
package com.brivolia.util;

import android.content.Context;
import android.content.Intent;

/**
 * 桌面快捷方式
 */
public class ShortcutUtils {
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	/**
	 * 发送 INSTALL_SHORTCUT 广播，在桌面创建启动本应用的快捷方式（不重复创建）
	 */
	public static void createShortCut(Context context, int iconResId, int appNameResId) {
		Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		// When the package has no launcher intent, the shortcut targets the context's own class as
		// a main launcher entry.
		if (launchIntent == null) {
			launchIntent = new Intent(context, context.getClass());
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		}

		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(appNameResId));
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		// The icon is passed as a resource reference, so the launcher loads it from this package.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconResId));
		context.sendBroadcast(shortcut);
	}
}
