/*
 * Reads the device's own line number through the telephony service, returning null when the
 * service or the permission is missing.
 */
package com.brivolia.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM 卡信息
 */
public class SIMCardInfo {
	private final TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		// The context must be non-null; the manager is fetched once and reused by every lookup.
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 本机号码（可能带 +86 前缀）；取不到（无卡、无权限）时返回 null
	 */
	public String getNativePhoneNumber() {
		if (telephonyManager == null) {
			return null;
		}
		try {
			return telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			// 没有读取手机状态的权限
			return null;
		}
	}
}
