/*
 * Screen with only a back button; the layout supplies the content and the button finishes the
 * activity.
 */
package com.brivolia.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 我的预约
 */
public class AppointmentActivity extends BaseActivity {

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_appointment);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}
	}
}
