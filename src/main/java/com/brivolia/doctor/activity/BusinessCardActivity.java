/*
 * Shows the logged-in doctor's business card and lets the user save or share it. Creation first
 * renders the doctor JSON cached in the "data" preferences under "doctor" plus the login name.
 * When the network is up, it then asks the server for fresh info. A reply that parses replaces the
 * doctor, is cached with today's date, and redraws the card through MyHandler. Images come from
 * ImageDownLoader's cache or are downloaded, with a view tag guarding against stale results.
 * Saving draws the card layout into a bitmap, writes it as a PNG to external storage and registers
 * it with the gallery.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivolia.application.MyApplication;
import com.brivolia.model.Doctor;
import com.brivolia.util.ImageCache;
import com.brivolia.util.ImageDownLoader;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.UtilDate;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.MyRoundImageView2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class BusinessCardActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	/**
	 * Today's date in DATE_EN form; it is stored next to the doctor JSON when fresh info arrives.
	 */
	private String today;
	private static final int UPDATE_HEADER = 1;
	private static final int UPDATE_BUSSINESS_CARD = 2;
	private static final int ERROR_TOAST = 3;
	private SharedPreferences sharedata;
	private MyHandler handler;
	private Context context;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backTV;
	@ViewInject(id = R.id.img_business_card)
	private ImageView ivBusinessCard;
	@ViewInject(click = "click", id = R.id.ll_download)
	private LinearLayout llDownload;
	@ViewInject(click = "click", id = R.id.ll_share)
	private LinearLayout llShare;
	@ViewInject(id = R.id.doctor_detail_iv_pic)
	private MyRoundImageView2 headerImg;
	@ViewInject(id = R.id.tv_doctor_name)
	private TextView tvDoctorName;
	@ViewInject(id = R.id.tv_professional)
	private TextView tvProfessional;
	@ViewInject(id = R.id.tv_hospital_name)
	private TextView tvHospitalName;

	private String doctorAccountNo;
	private String headerPic;
	private Doctor doctor;
	private ImageDownLoader mImageDownLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_business_card);
		context = this;
		handler = new MyHandler(BusinessCardActivity.this);
		mImageDownLoader = new ImageDownLoader(this);
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		String doctorJson = sharedata.getString("doctor"+doctorAccountNo, "");// 医生信息
		// With no cached JSON, or JSON that fails to parse, the views stay blank until the server
		// reply arrives.
		if (!doctorJson.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorJson, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if (doctor != null) {
				initView();
			}
		}
		String updateDate = sharedata.getString("doctorupdatedate"+doctorAccountNo, "");// 上次医生信息更新日期
		today = UtilDate.formateDateToString(new Date(),
				UtilDate.DATE_EN);// 当前日期
		Log.d("医生信息更新日期", today + "/" + updateDate);
		loadDoctor(doctorAccountNo);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.ll_share:
			Intent intent = new Intent();
			intent.setClass(BusinessCardActivity.this,
					CustomShareBoard.class);
			intent.putExtra("inviteOption", 2);
			intent.putExtra("inviteDoctor", 0);
			intent.putExtra("doctor", doctor);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
			break;
		case R.id.ll_download:
			try {
				// The "generating" toast is only queued on the handler, so it shows after this
				// click handler returns, together with the result toast that saveImageToGallery
				// queues.
				Message toastMsg = handler.obtainMessage(ERROR_TOAST);
				toastMsg.getData().putString("errorMsg", "名片生成中");
				handler.sendMessage(toastMsg);
				//截取界面图片
				RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.rl_businesscard);
				Display display = this.getWindowManager().getDefaultDisplay();
				// Any exception from drawing or saving lands in the catch below and shows the
				// failure toast. This includes the one Bitmap.createBitmap throws when the layout
				// still has zero width or height.
				Bitmap bitmap = BusinessCardActivity.convertViewToBitmap(rl, display);
				saveImageToGallery(context, bitmap);
			} catch (Exception e) {
				e.printStackTrace();
				Message toastMsg = handler.obtainMessage(ERROR_TOAST);
				toastMsg.getData().putString("errorMsg", "名片创建失败");
				handler.sendMessage(toastMsg);
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * 获取医生信息
	 * 
	 * @param doctorAccountNo
	 */
	static final String URL_GET_DOCTOR_INFO = "https://m.doctorapp.example/gateway/getDoctorInfo.action";

	/**
	 * Without a network the request is skipped silently and the cached card stays as it is.
	 */
	private void loadDoctor(String doctorAccountNo) {
		if (!NetworkUtil.isNetworkAvail((MyApplication.getInstance()))) {
			return;
		}

		Map<String, String> param = new HashMap<String, String>();
		param.put("doctorAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				URL_GET_DOCTOR_INFO, param, this);
	}

	private void initView() {
		tvDoctorName.setText(doctor.getName());
		tvProfessional.setText(doctor.getProfessional());
		tvHospitalName.setText(doctor.getHospitalName() + " "
				+ doctor.getDepartmentName());
		// 头像
		if (doctor.getPic() != null
				&& !TextUtils.isEmpty(doctor.getPic())) {
			// 绘制头像
			final String avatarUrl = "https://image.doctorapp.example" + doctor.getPic();
			if (avatarUrl != null && !avatarUrl.equals("")) {
				// The cache key is the URL with every non-word character removed; for example, a
				// path ending "/pic/a_1.png" contributes "pica_1png".
				final String key = avatarUrl.replaceAll("[^\\w]", "");
				// 若已缓存则直接提取
				final Bitmap mBitmap = mImageDownLoader
						.showCacheBitmap(key);
				// On a cache miss the view is tagged with the URL before the download. The
				// callback sets the bitmap only if the tag still equals that URL, so a slow
				// download for an earlier picture cannot overwrite a later one.
				if (mBitmap == null) {
					// 若未缓存，则下载
					final ImageView avatarView = headerImg;// 为view打上tag
					avatarView.setTag(avatarUrl);
					mImageDownLoader.downloadImage(avatarUrl, null, new ImageDownLoader.onImageLoaderListener() {

						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (avatarView != null && bitmap != null) {
								// 比对tag
								if (((String) avatarView.getTag()).equals(url)) {
									avatarView.setImageBitmap(bitmap);
								}
							}
						}
						
					});
				} else {
					// 若已下载缓存则直接加载
					headerImg.setImageBitmap(mBitmap);
				}
			}
		}
		// 名片图
		if (doctor.getQrcodePic() != null
				&& !TextUtils.isEmpty(doctor.getQrcodePic())) {
			// 绘制名片
			final String cardUrl = "https://image.doctorapp.example" + doctor.getQrcodePic();
			if (cardUrl != null && !cardUrl.equals("")) {
				final String key = cardUrl.replaceAll("[^\\w]", "");
				// 若已缓存则直接提取
				final Bitmap mBitmap = mImageDownLoader
						.showCacheBitmap(key);
				// Uses the same cache-then-download scheme as the avatar, applied to the card
				// image.
				if (mBitmap == null) {
					// 若未缓存，则下载
					final ImageView cardView = ivBusinessCard;// 为view打上tag
					cardView.setTag(cardUrl);
					mImageDownLoader.downloadImage(cardUrl, null, new ImageDownLoader.onImageLoaderListener() {

						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (cardView != null && bitmap != null) {
								// 比对tag
								if (((String) cardView.getTag()).equals(url)) {
									cardView.setImageBitmap(bitmap);
								}
							}
						}
						
					});
				} else {
					// 若已下载缓存则直接加载
					ivBusinessCard.setImageBitmap(mBitmap);
				}
			}
		}
	}

	/**
	 * Runs UI updates on the main thread, where it was created in onCreate. The activity is held
	 * weakly, and messages that arrive after it is gone are dropped. ERROR_TOAST shows the
	 * "errorMsg" string from the message's data bundle.
	 */
	static class MyHandler extends Handler {
		WeakReference<BusinessCardActivity> mActivity;

		MyHandler(BusinessCardActivity activity) {
			mActivity = new WeakReference<BusinessCardActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BusinessCardActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case UPDATE_HEADER:
				theActivity.refreshHeaderPic();
				break;
			case UPDATE_BUSSINESS_CARD:
				theActivity.initView();
				break;
			case ERROR_TOAST:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the avatar from ImageCache keyed by the doctor's account number, not by URL as
	 * initView does.
	 */
	private void refreshHeaderPic() {
		headerImg.setImageBitmap(ImageCache.getInstance().getBitmap(
				doctor.getAccountNo()));
	}

	@Override
	public void onLoading(long count, long current) {
	}

	@Override
	public void onSuccess(String url, String result) {
		if (TextUtils.equals(url, URL_GET_DOCTOR_INFO)) {
			Gson gson = new Gson();
			Log.d("获得医生信息", result);
			Doctor serverDoctor = null;
			try {
				serverDoctor = gson.fromJson(result, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			// 应答为空或不是医生信息时保留缓存的医生信息
			if (serverDoctor == null) {
				return;
			}
			doctor = serverDoctor;
			handler.sendEmptyMessage(UPDATE_BUSSINESS_CARD);
			// The raw reply is cached rather than a re-serialised object, so the next onCreate
			// parses exactly what the server sent.
			sharedata.edit()
					.putString("doctor"+doctorAccountNo, result)
					.putString("doctorupdatedate"+doctorAccountNo, today)
					.commit();
			Doctor appDoctor = new Gson().fromJson(result, Doctor.class);
			doctor = appDoctor;
			handler.sendEmptyMessage(UPDATE_BUSSINESS_CARD);
		}
	}

	@Override
	public void onFailure(String url) {
	}
	
	private static Bitmap convertViewToBitmap(View view, Display display) {
		// The bitmap matches the view's current laid-out size in pixels. draw renders the view and
		// its children into it as they appear on screen.
		int width = view.getWidth();
		int height = view.getHeight();

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
	
	@SuppressWarnings("deprecation")
	private void saveImageToGallery(Context context, Bitmap bmp) throws IOException {
		// Files go into a "doctorapp" folder at the root of external storage, which is created if
		// missing.
		File file = new File(Environment.getExternalStorageDirectory(), "doctorapp");

		if (!file.exists()) {
		file.mkdir();
		}

		// The name is the current time in milliseconds plus ".png", so saves made in different
		// milliseconds do not collide.
		String fileName = System.currentTimeMillis()+".png";
		File currentFile = new File(file, fileName);

		//存入SD卡
		try {
		// Write errors are rethrown so the caller's catch shows the failure toast. A failure to
		// insert into the gallery below is only logged, and the success toast still follows.
		FileOutputStream out = new FileOutputStream(currentFile);
		// PNG is lossless, so the quality value 100 does not change the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.flush();
		out.close();
		} catch (FileNotFoundException e) {
		e.printStackTrace();
		throw e;
		} catch (IOException e) {
		e.printStackTrace();
		throw e;
		}
		//插入到系统图库
		try {
		MediaStore.Images.Media.insertImage(context.getContentResolver(), currentFile.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
		e.printStackTrace();
		}
		// 最后通知图库更新
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(currentFile.getAbsolutePath())));
		Message toastMsg = handler.obtainMessage(ERROR_TOAST);
		toastMsg.getData().putString("errorMsg", "您的名片已保存至相册");
		handler.sendMessage(toastMsg);
	}
}
