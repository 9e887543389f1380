/*
 * Base for the app's activities: onCreate creates the loading dialog and image downloader, so
 * subclasses must call super.onCreate before using the dialog methods or refreshImageView. It also
 * bundles helpers: the shared "data" preferences, a toast relay through a handler, an MD5 hex
 * digest, delayed keyboard toggles, and constants for storage paths and request codes.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivolia.application.MyApplication;
import com.brivolia.util.BitmapUtil;
import com.brivolia.util.ImageDownLoader;
import com.brivolia.view.DialogLoading;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.tsz.afinal.FinalActivity;

/**
 * activity基类
 * 
 *
 */
public abstract class BaseActivity extends FinalActivity {
	private Context activityContext;
	protected DialogLoading loadingDialog;
	private ImageDownLoader mImageDownLoader;
	public MyApplication myApplication;
	public boolean is_show_dialog = true; // 设置dialog就设置会出现
	protected String toastErrorMsg = "";// 设置sendToast函数使用
	protected int toastLength;// 设置sendToast函数使用

	// 获取缓存地址
	public static final String IMAGE_PATH = "brivolia";
	/**
	 * Resolved once when the class loads; screenshots go under "brivolia/images/screenshots" in
	 * external storage.
	 */
	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		loadingDialog = new DialogLoading(activityContext);
		mImageDownLoader = new ImageDownLoader(this);
	}

	/**
	 * 设置弹出使用
	 */
	public void showLoadingDialog() {
		if (loadingDialog != null)
			loadingDialog.show();
	}

	/**
	 * 设置弹出标题
	 * 
	 * @param msg
	 */
	public void showLoadingDialog(String msg) {
		if (loadingDialog != null) {
			loadingDialog.show(msg);
		}
	}

	/**
	 * 隐藏当前activity的加载dialog
	 * */
	public void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * 获取默认SharedPreferences.
	 * 
	 * @return SharedPreferences
	 */
	public SharedPreferences getSharedPreferences() {
		return activityContext.getSharedPreferences("data",
				Context.MODE_PRIVATE);
	}

	/**
	 * 发送需要弹出的toast.
	 * 
	 * @param handler
	 *            处理handler
	 * @param msgWhat
	 *            handler处理的事件编号
	 * @param toastLength
	 *            toast显示的长短
	 * @param toastErrorMsg
	 *            toast显示的文字信息
	 */
	public void sendToast(Handler handler, int msgWhat, int toastLength,
						  String toastErrorMsg) {
		// The text and length are kept in fields for the handler's msgWhat case to show via
		// showToast; a second call before that message is handled overwrites the first.
		this.toastErrorMsg = toastErrorMsg;
		this.toastLength = toastLength;
		handler.sendEmptyMessage(msgWhat);
	}

	/**
	 * 显示toast.
	 */
	public void showToast() {
		// Nothing is shown when no text has been set.
		if (!TextUtils.isEmpty(toastErrorMsg)) {
			Toast.makeText(this, toastErrorMsg, toastLength).show();
		}
	}

	protected void onDestroy() {
		// Closing the dialog here keeps it from outliving the activity's window.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (mImageDownLoader != null) {
			mImageDownLoader = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or "" if MD5 or UTF-8 is
	 * unavailable.
	 */
	protected String getMD5(String val) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(val.getBytes("UTF-8"));
			byte[] m = md5.digest();// 计算摘要
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < m.length; i++) {
				// Masking with 0xFF turns negative bytes into 0..255, and single-digit values get
				// a leading zero, so byte 0x0a becomes "0a" and every byte yields two characters.
				if (Integer.toHexString(0xFF & m[i]).length() == 1) {
					sb.append("0").append(Integer.toHexString(0xFF & m[i]));
				} else {
					sb.append(Integer.toHexString(0xFF & m[i]));
				}
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}

	}

	/**
	 * 打开键盘.
	 */
	protected void openKeyboard(Handler handler, int delayTime) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the state, so it hides the keyboard if it is already
				// showing.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, delayTime);
	}

	/**
	 * 关闭键盘.
	 */
	protected void closeKeyboard(Handler handler, int delayTime) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The window token comes from the focused view, so nothing is hidden when no view
				// has focus.
				if (getCurrentFocus() != null) {
					InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}, delayTime);
	}

	/**
	 * 图片异步请求 需要使用mImageDownLoader
	 * 
	 * @param avatarView
	 * @param url
	 */
	public void refreshImageView(final ImageView avatarView, String url) {
		String imageName = url.replaceAll("[^\\w]", "");
		Bitmap bitmap = mImageDownLoader.showCacheBitmap(imageName);
		if (bitmap == null) {
			// The tag records the URL this view last asked for, so a late download for a different
			// URL is not drawn into a reused view.
			avatarView.setTag(url);
			Bitmap bitmapTmp = BitmapUtil.ReadBitmapById(this,
					R.drawable.icon_man);
			mImageDownLoader.downloadImage(url, bitmapTmp,
					new ImageDownLoader.onImageLoaderListener() {

						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (avatarView != null && bitmap != null) {
								String mUrl = (String) avatarView.getTag();
								if (mUrl.equals(url)) {
									avatarView.setImageBitmap(bitmap);
								}
							}
						}
					});
		} else {
			avatarView.setImageBitmap(bitmap);
		}
	}

	// 从相册中获取图片
	public static final int ACTIVITY_REQUEST_CHOOSE_IMG = 5;
	/**
	 * Request codes for picking an image from the gallery (5) and for the value 6.
	 */
	public static final int ACTIVITY_REQUEST_CHOOSE_PHONE = 6;
	// 拍照
	public static int ACTIVITY_REQUEST_TAKE_PICTRUE = 201;
}
