/*
 * Lets a doctor draw a prescription signature, save it to an image file and upload it, then
 * records the returned picture path on the server and refreshes the cached doctor profile.
 * onCreate reads the cached doctor JSON from the "data" preferences. If that JSON holds a
 * signature path, the stored image is shown with only an edit button; otherwise the drawing pad is
 * shown with save and clear buttons. Saving runs a chain of background threads (uploadPic, then
 * UpdateDoctorSignThread, then LoadDoctorInfoThread), and each thread reports to MyHandler by
 * message code so that all UI changes happen on the main thread.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivolia.doctor.R;
import com.brivolia.model.Doctor;
import com.brivolia.model.Result;
import com.brivolia.util.BitmapUtil;
import com.brivolia.util.FileUploadUtil;
import com.brivolia.util.ImageDownLoader;
import com.brivolia.util.UtilDate;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignatureActivity extends BaseActivity implements View.OnClickListener {

	private ImageView signIV;
	private ImageView backIV;
	private SignaturePad mSignaturePad;
	private Button mClearButton;
	private Button mSaveButton;
	private Button mEditButton;
	/**
	 * Shared by every worker thread in this class; codes 1, 3, 4 and 5 are the only ones handled.
	 */
	private MyHandler handler;
	private SharedPreferences sharedata;
	/**
	 * Login name, used both as the key suffix for cached profile entries and as the account sent
	 * to the server.
	 */
	private String doctorAccountNo;
	/**
	 * Server-side path of the signature image; the upload result overwrites it, and it is later
	 * sent to the server and returned to the caller.
	 */
	private String doctorSignPic;
	private RelativeLayout signRL;
	private ImageDownLoader mImageDownLoader;
	/**
	 * Normalised to an empty string in onCreate, so returnToFromPage can call equals without a
	 * null check.
	 */
	private String fromPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_signature);
		// Created before any worker thread can start, because every thread posts to it.
		handler = new MyHandler(this);
		mImageDownLoader = new ImageDownLoader(this);
		// Must run before the visibility switches below, since it fills in the button, pad and
		// image fields.
		initView();
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		fromPage = getIntent().getStringExtra("fromActivity");
		if(fromPage == null){
			fromPage = "";
		}
		// The key is "doctor" plus the login name; for example, account "1001" reads "doctor1001".
		// An empty result skips parsing and leaves doctorSignPic null.
		String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
		if (!doctorJson.equals("")) {
			Gson gson = new Gson();
			try {
				Doctor doctor = gson.fromJson(doctorJson, Doctor.class);
				doctorSignPic = doctor.getDoctorSignPic();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(doctorSignPic)) {
			mSaveButton.setVisibility(View.VISIBLE);
			mClearButton.setVisibility(View.VISIBLE);
			mEditButton.setVisibility(View.GONE);
		} else {
			mSaveButton.setVisibility(View.GONE);
			mClearButton.setVisibility(View.GONE);
			mEditButton.setVisibility(View.VISIBLE);
			signRL.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the pad's layout space while the stored image is
			// displayed.
			mSignaturePad.setVisibility(View.INVISIBLE);
			showSignPic();
		}

		// Save and clear are enabled only once something has been drawn, and onClear disables them
		// again.
		mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onSigned() {
				mSaveButton.setEnabled(true);
				mClearButton.setEnabled(true);
			}

			@Override
			public void onClear() {
				mSaveButton.setEnabled(false);
				mClearButton.setEnabled(false);
			}
		});

	}

	private void initView() {
		backIV = (ImageView) findViewById(R.id.toback);
		mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		mClearButton = (Button) findViewById(R.id.clear_button);
		mSaveButton = (Button) findViewById(R.id.save_button);
		mEditButton = (Button) findViewById(R.id.btn_edit_sign);
		signIV = (ImageView) findViewById(R.id.iv_doctorsign);
		signRL = (RelativeLayout) findViewById(R.id.rl_doctorsign);
		backIV.setOnClickListener(this);
		mEditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Editing only clears the pad and switches back to drawing mode; the stored
				// signature and doctorSignPic stay unchanged until a save succeeds.
				mSignaturePad.clear();
				mSaveButton.setVisibility(View.VISIBLE);
				mClearButton.setVisibility(View.VISIBLE);
				mEditButton.setVisibility(View.GONE);
				signRL.setVisibility(View.GONE);
				mSignaturePad.setVisibility(View.VISIBLE);
			}
		});

		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSignaturePad.clear();
			}
		});

		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Bitmap mBitmap = mSignaturePad.getSignatureBitmap();
					File myDir = new File(Environment
							.getExternalStorageDirectory() + "/.brivolia/");
					if (!myDir.exists()) {
						myDir.mkdirs();
					}
					// The same file name is reused on every save, so any earlier file is removed
					// before the new one is written.
					File delFile = new File(myDir, "signature.jpg");
					delFile.delete();
					// 要保存的文件名
					File file = new File(myDir, "signature.jpg");
					// 保存成功上传
					if (saveBitmapToJPG(mBitmap, file)) {
						uploadPic(file.getAbsolutePath());
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 保存失败
				Message errorMsg = handler.obtainMessage(3);
				Bundle errorMsgData = new Bundle();
				errorMsgData.putString("errorMsg", "处方签名更新失败");
				errorMsg.setData(errorMsgData);
				handler.sendMessage(errorMsg);

			}
		});
	}

	/**
	 * Changes only the buttons; the visibility of the pad and the stored image is left as it was.
	 */
	private void resetBtn() {
		mSaveButton.setVisibility(View.GONE);
		mClearButton.setVisibility(View.GONE);
		mEditButton.setVisibility(View.VISIBLE);
	}

	private void returnToFromPage(){
		// Only when opened from the prescription page does it hand back the new path and close;
		// otherwise the screen stays open.
		if(fromPage.equals("prescription")){
			Intent data = new Intent();
			data.putExtra("doctorSignPic", doctorSignPic);
			this.setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
	
	private void loadDoctorInfo() {
		new LoadDoctorInfoThread().start();
	}

	/**
	 * The loading dialog shown here is hidden by message 3, 4 or 5, whichever ends the chain.
	 */
	private void uploadPic(final String path) {
		showLoadingDialog();
		new Thread() {

			public void run() {
				try {
					String result = FileUploadUtil
							.uploadForumPicFile(
									"https://m.docserver.example/gateway/uploadPic.action?picType=doctorSign",
									path, "signature.jpg");
					// Success needs a non-empty response, errorCode "ACK" and a non-null "result".
					// Any other outcome, including a JSON exception, ends in message 3.
					if (!TextUtils.isEmpty(result)) {
						JSONObject answer = new JSONObject(result);
						if (answer != null
								&& answer.getString("errorCode") != null
								&& answer.getString("errorCode").equals("ACK")) {
							doctorSignPic = answer.getString("result");
							if (doctorSignPic != null) {
								// Runs the server update on another thread; that thread reports
								// back through the handler.
								new UpdateDoctorSignThread().start();
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message errorMsg = handler.obtainMessage(3);
				Bundle errorMsgData = new Bundle();
				errorMsgData.putString("errorMsg", "处方签名上传失败");
				errorMsg.setData(errorMsgData);
				handler.sendMessage(errorMsg);

			}

		}.start();

	}

	/**
	 * Returns the named folder under the public pictures directory and creates it if needed.
	 * mkdirs also returns false when the folder already exists, so the log line alone does not
	 * mean the folder is missing.
	 */
	public File getAlbumStorageDir(String albumName) {
		// Get the directory for the user's public pictures directory.
		File file = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				albumName);
		if (!file.mkdirs()) {
			Log.e("SignaturePad", "Directory not created");
		}
		return file;
	}

	/**
	 * Returns whatever Bitmap.compress reports, at quality 100. Any exception thrown inside is
	 * caught and printed, which leaves the result false.
	 */
	public boolean saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {

		boolean succ = false;
		try {

			FileOutputStream fileOutputStream = new FileOutputStream(photo);
			succ = bitmap.compress(Bitmap.CompressFormat.PNG, 100,
					fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return succ;

	}

	/**
	 * Only the back icon is registered with this listener, so any click here closes the screen.
	 */
	@Override
	public void onClick(View v) {
		finish();

	}

	/**
	 * Posts the account and new signature path. On "ACK" it sends message 1 to reload the profile;
	 * otherwise it reports through message 3, using the server's message, a network text after an
	 * exception, or a default text.
	 */
	private class UpdateDoctorSignThread extends Thread {
		@Override
		public void run() {
			super.run();

			String errorMsg = "";
			try {
				Map<String, String> formMap = new HashMap<String, String>();
				formMap.put("doctorAccountNo", doctorAccountNo);
				formMap.put("doctorSignPic", doctorSignPic);
				WebRequestUtils requester = WebRequestUtils
						.getInstance(getApplicationContext());
				String resultString = requester.synPost(
						"https://m.docserver.example/gateway/updateDoctorSignPic.action",
						formMap);
				if (!TextUtils.isEmpty(resultString)) {
					Gson gson = new Gson();
					Result result = gson.fromJson(resultString, Result.class);
					if (result != null && result.getErrorCode() != null
							&& "ACK".equals(result.getErrorCode())) {
						handler.sendEmptyMessage(1);
						return;

					} else {
						errorMsg = result.getMessage();
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			// Covers a blank response and an empty server message alike.
			if (TextUtils.isEmpty(errorMsg)) {
				errorMsg = "更新处方签名失败";
			}
			Message message = handler.obtainMessage(3);
			Bundle msgData = new Bundle();
			msgData.putString("errorMsg", errorMsg);
			message.setData(msgData);

			handler.sendMessage(message);
		}
	}

	// 刷新医生信息
	private class LoadDoctorInfoThread extends Thread {

		/**
		 * Fetches the profile and caches the raw JSON under "doctor" plus the account, together
		 * with today's date and the binding flag, then sends message 5 with a success text. An
		 * empty response or an exception sends message 4, which only hides the dialog.
		 */
		@Override
		public void run() {
			super.run();

			try {
				Map<String, String> formMap = new HashMap<String, String>();
				formMap.put("doctorAccountNo", doctorAccountNo);
				WebRequestUtils requester = WebRequestUtils
						.getInstance(getApplicationContext());
				String resultString = requester.synPost(
						"https://m.docserver.example/gateway/getDoctorInfo.action", formMap);

				if (!TextUtils.isEmpty(resultString)) {
					String updateTime = UtilDate.formateDateToString(
							new Date(), UtilDate.DATE_EN);
					Gson gson = new Gson();
					Doctor doctor = gson.fromJson(resultString, Doctor.class);

					SharedPreferences.Editor editor = sharedata.edit();
					editor.putString("doctor" + doctorAccountNo, resultString);
					editor.putString("doctorupdatedate" + doctorAccountNo,
							updateTime);
					// The parsed Doctor is used only to read this flag; the cache keeps the
					// unparsed response string.
					editor.putInt("isWenxinBinded", doctor.getWenxinBinded());
					
					// commit writes synchronously, so the cache is updated before message 5 is
					// sent.
					editor.commit();
					
					Message message = handler.obtainMessage(5);
					Bundle msgData = new Bundle();
					msgData.putString("errorMsg", "处方签名更新成功");
					message.setData(msgData);
					handler.sendMessage(message);
					return;

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(4);
		}
	}

	/**
	 * Holds the activity through a WeakReference, so messages still queued here do not keep it
	 * from being collected.
	 */
	static class MyHandler extends Handler {
		WeakReference<SignatureActivity> mActivity;

		MyHandler(SignatureActivity activity) {
			mActivity = new WeakReference<SignatureActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SignatureActivity theActivity = mActivity.get();
			switch (msg.what) {

			case 1:
				// Chains from a successful update to the profile reload, and leaves the loading
				// dialog showing.
				theActivity.loadDoctorInfo();
				break;

			case 3:// 显示错误信息
				theActivity.hideLoadingDialog();
				String errorMsg = msg.getData().getString("errorMsg");

				Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:// 刷新医生信息失败
				theActivity.hideLoadingDialog();
				break;
			case 5:// 签名更新成功
				theActivity.hideLoadingDialog();
				String success = msg.getData().getString("errorMsg");
				Toast.makeText(theActivity, success, Toast.LENGTH_SHORT).show();
				theActivity.resetBtn();
				theActivity.returnToFromPage();
				break;
			}
		}

	}

	private void showSignPic() {
		String iconURL = "https://image.docserver.example" + doctorSignPic;
		final String key = iconURL.replaceAll("[^\\w]", "");

		Bitmap bitmap = mImageDownLoader.showCacheBitmap(key);
		if (bitmap == null) {
			Bitmap defaultBitmap = BitmapUtil.ReadBitmapById(this,
					R.drawable.brivolia_logo);
			final ImageView avatarIV = signIV;
			// The tag records the requested URL. The callback sets the bitmap only if the tag
			// still matches, so a late download for an older URL cannot overwrite the view.
			avatarIV.setTag(iconURL);
			mImageDownLoader.downloadImage(iconURL, defaultBitmap,
					new ImageDownLoader.onImageLoaderListener() {

						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (avatarIV != null && bitmap != null) {
								String uri = (String) avatarIV.getTag();
								if (uri.equals(url)) {
									avatarIV.setImageBitmap(bitmap);
								}
							}

						}

					});

		} else {
			signIV.setImageBitmap(bitmap);
		}
	}
}
