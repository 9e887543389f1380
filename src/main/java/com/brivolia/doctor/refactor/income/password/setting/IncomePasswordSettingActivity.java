/*
 * Hosts one fragment in fragment_container, choosing it from the step ordinal carried by the
 * launching intent. SETTING goes straight to the gesture-drawing fragment. RESETTING first shows
 * the confirm fragment in non-removal mode, and when that fragment reports a verified code through
 * onCheckSuccess, it is swapped for the drawing fragment.
 */
package com.brivolia.doctor.refactor.income.password.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.refactor.core.activity.AbstractBaseActivity;
import com.brivolia.doctor.refactor.income.password.IncomePasswordLockFragment;

public class IncomePasswordSettingActivity extends AbstractBaseActivity implements IncomePasswordSettingConfirmFragment.IncomeVerifyCodeListener {

	public static String STEP_KEY = "step_key";

	public static Intent newIntent(Context ctx, STEP step) {
		Intent intent = new Intent(ctx, IncomePasswordSettingActivity.class);
		// Only the ordinal is stored, so reordering STEP changes which step an intent selects.
		intent.putExtra(STEP_KEY, step.ordinal());
		return intent;
	}

	public enum STEP {
		SETTING,     //设置手势密码
		RESETTING   //重设手势密码
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_income_password_setting);

		// A missing extra falls back to SETTING.
		int step = getIntent().getIntExtra(STEP_KEY, STEP.SETTING.ordinal());
		Fragment fragment;

		if (step == STEP.SETTING.ordinal()) {
			fragment = IncomePasswordLockFragment.newInstance(IncomePasswordLockFragment.TYPE_SET_PASSWORD);
		} else if (step == STEP.RESETTING.ordinal()) {
			fragment = IncomePasswordSettingConfirmFragment.newInstance(false);
		} else {
			// Any int that matches neither ordinal is rejected here.
			throw new IllegalArgumentException();
		}

		replaceFragment(fragment);
	}

	private void replaceFragment(Fragment fragment) {
		// The transaction is not added to the back stack, so Back leaves the activity instead of
		// returning to the previous fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
	}

	@Override
	public void onCheckSuccess() {
		replaceFragment(IncomePasswordLockFragment.newInstance(IncomePasswordLockFragment.TYPE_SET_PASSWORD));
	}
}
