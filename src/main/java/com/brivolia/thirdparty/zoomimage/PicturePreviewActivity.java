/*
 * Shows one image under a title and closes on a tap. Because the isDemo check starts from the
 * literal, a missing extra counts as not demo and falls through to loading the url extra.
 */
package com.brivolia.thirdparty.zoomimage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivolia.doctor.activity.R;

/**
 * 查看大图：url 为图片路径或地址；isDemo 为 "Y" 时显示处方示例图。点击图片返回
 */
public class PicturePreviewActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_picture_preview);
		ImageView pictureIV = (ImageView) findViewById(R.id.iv_picture);
		TextView titleTV = (TextView) findViewById(R.id.tv_title);
		pictureIV.setOnClickListener(this);
		if ("Y".equals(getIntent().getStringExtra("isDemo"))) {
			titleTV.setText(R.string.history_picture_demo);
			pictureIV.setImageResource(R.drawable.prescription_demo);
		} else {
			titleTV.setText(R.string.history_picture_preview);
			// Glide ties this request to the activity's lifecycle, so the load is dropped once the
			// activity is destroyed.
			Glide.with(this).load(getIntent().getStringExtra("url")).into(pictureIV);
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
