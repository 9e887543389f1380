/*
 * Shows a splash screen that clears existing notifications and requests phone-state and storage
 * permissions. Once every permission is granted, it waits one second and then routes the user. On
 * first launch it adds a home-screen shortcut, clears the first-use flag and opens the first-use
 * screen. Later launches go to login unless a user signature is stored and the account's
 * bind-mobile flag is not "0"; in that case it fetches the hand password asynchronously and opens
 * IndexActivity without waiting. If any permission is denied, the dialog listener offers the app's
 * settings page and closes the splash.
 */
package com.brivolia.doctor.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.brivolia.doctor.R;
import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.net.NetEngine;
import com.brivolia.doctor.refactor.core.net.request.SimpleResponseListener;
import com.brivolia.doctor.refactor.income.password.setting.model.FetchHandPasswordResponse;
import com.brivolia.doctor.refactor.permission.DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener;
import com.brivolia.util.ShortcutUtils;

public class SplashActivity extends BaseActivity {

	SharedPreferences sharedata;
	private Context context;
	/**
	 * Read once in onCreate, before goToNextScreen can change the stored flag.
	 */
	private boolean isFirstUse;

	private static final String[] NECESSARY_PERMISSION = new String[]{
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clearNotification();
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sharedata = getSharedPreferences();
		// Defaults to true, so a fresh install counts as first use.
		isFirstUse = sharedata.getBoolean("newfirstuse", true);
		setContentView(R.layout.activity_splash);
		requireNecessaryPermissions();
	}

	private void requireNecessaryPermissions() {
		// Both listeners receive the same report: the dialog one acts on denials, and the second
		// proceeds only when nothing was denied.
		Dexter.withActivity(this)
				.withPermissions(NECESSARY_PERMISSION)
				.withListener(new CompositeMultiplePermissionsListener(
						DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener.Builder
								.withContext(context)
								.withTitle("缺少必要权限")
								.withMessage("访问设备照片用于图片显示 \n拨打电话管理电话用于账号登陆 \n请前往设置界面进行设置").withButtonText(android.R.string.ok)
								.withIcon(R.drawable.brivolia_logo).withConfirmClickListener(() -> {
							// Opens the system details page for this package. NEW_TASK is set
							// because the activity is started through the stored context.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
							finish();
						})
								.build(),
						new BaseMultiplePermissionsListener() {
					@Override
					public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
						// If even one permission is denied, no navigation happens here and the
						// screen stays until the dialog is answered.
						if (multiplePermissionsReport.getDeniedPermissionResponses().size() == 0) {
							waitAndGoHome();
						}
					}
				}))
				.check();
	}

	private void waitAndGoHome() {
		// Posts to the main looper with a 1000 ms delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				goToNextScreen();
			}
		}, 1000);
	}

	private void goToNextScreen() {

		String loginName = SPData.getAccountNo(this);
		// A missing flag defaults to "0", which is treated as an unbound mobile and sends the user
		// to login.
		String isBindMobile = sharedata.getString(
				"IM_USER_BINDMOBILE_" + loginName, "0");
		if (isFirstUse) {
			ShortcutUtils.createShortCut(this, R.drawable.ic_launcher,
					R.string.app_name);
			// Written before leaving, so the shortcut is created only on the first launch.
			sharedata.edit().putBoolean("newfirstuse", false).commit();
			Intent it = new Intent();
			it.setAction("com.brivolia.doctor.activity.firstuse");
			startActivity(it);
			finish();
		} else {
			if (!TextUtils.isEmpty(SPData.getUserSig())) {

				if (isBindMobile.equals("0")) {
					navToLogin();

				} else {

					NetEngine.getInstance(getApplication())
							.fetchHandPassword(new SimpleResponseListener<FetchHandPasswordResponse>() {

						@Override
						public void onSuccess(FetchHandPasswordResponse data) {
							SPData.setIncomePassword(data.handPassword);
						}
					}, SplashActivity.this);

					// Does not wait for the request above, so the income password is stored
					// whenever the response arrives.
					goToIndex();

				}

			} else {
				navToLogin();
			}
		}
	}

	private void navToLogin() {
		Intent it = new Intent();
		it.setAction("com.brivolia.doctor.activity.login");
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
		finish();
	}

	private void goToIndex() {
		try {
			Intent it = new Intent(this, IndexActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra("fromSplash", true);
			startActivity(it);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearNotification() {  			    
		// 启动后删除之前我们定义的通知
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Removes every notification this app posted, then clears those held by the push client.
        notificationManager.cancelAll();
		MiPushClient.clearNotification(getApplicationContext());
	}
}
