/*
 * onCreate decodes the incoming image once into source, and only the OK button reads it again,
 * through saveCropped. Cancel, a missing or undecodable file and a failed write all end with
 * RESULT_CANCELED and no data. The output goes to the external cache, or to the internal cache
 * when that is unavailable, under a name built from the current milliseconds.
 */
package com.brivolia.thirdparty.icon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivolia.doctor.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像裁剪：传入图片路径(path)，取中间的正方形缩放后保存，返回裁剪后的图片路径(path)
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
	// 裁剪后头像的边长
	private static final int AVATAR_SIZE = 300;

	private Bitmap source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_crop_image);
		String path = getIntent().getStringExtra("path");
		// A missing extra skips decoding, and decodeFile returns null for an unreadable file; both
		// reach the cancel branch below.
		source = path == null ? null : decode(path);
		if (source == null) {
			Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			// finish does not stop this method, so the return keeps it from wiring up views after
			// cancelling.
			return;
		}
		((ImageView) findViewById(R.id.crop_iv_image)).setImageBitmap(source);
		findViewById(R.id.crop_btn_ok).setOnClickListener(this);
		findViewById(R.id.crop_btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.crop_btn_ok) {
			String path = saveCropped();
			if (path != null) {
				Intent data = new Intent();
				data.putExtra("path", path);
				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_CANCELED);
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	// 大图先按比例缩小读入，避免内存溢出
	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while halving still leaves both sides at least 300; a 4000 by 3000
		// image stops at 8 and decodes to 500 by 375. A failed bounds read leaves outWidth
		// negative, so the sample stays 1.
		while (options.outWidth / (sample * 2) >= AVATAR_SIZE && options.outHeight / (sample * 2) >= AVATAR_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private String saveCropped() {
		int side = Math.min(source.getWidth(), source.getHeight());
		// The shorter side sets the square and the offsets center it; for 500 by 375 that gives
		// side 375 and offsets 62 and 0.
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
		// Images under 300 a side keep their size instead of being upscaled.
		Bitmap avatar = Bitmap.createScaledBitmap(square, Math.min(side, AVATAR_SIZE), Math.min(side, AVATAR_SIZE), true);
		File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		File file = new File(dir, "crop_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
