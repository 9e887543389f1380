/*
 * Verifies the user through an SMS code before a gesture password is reset or removed. When the
 * view is created, it requests a code and shows the target mobile number. Once the code view is
 * filled in, the code is checked on the server. On success, the fragment either cancels the hand
 * password and closes the activity (removal mode) or notifies the host activity, which must
 * implement IncomeVerifyCodeListener. Each failure shows the server message in the error colour,
 * and fetch or check failures also reveal the resend button. Resending clears every input box,
 * refocuses the first one, requests a new code and disables the button until the next failure.
 */
package com.brivolia.doctor.refactor.income.password.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jyn.vcview.VerificationCodeView;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.fragment.BaseFragment;
import com.brivolia.doctor.refactor.core.model.BaseResponse;
import com.brivolia.doctor.refactor.core.net.NetEngine;
import com.brivolia.doctor.refactor.core.net.request.SimpleResponseListener;
import com.brivolia.doctor.refactor.core.util.ToastUtil;
import com.brivolia.doctor.refactor.setting.phone.VerifyCodeResponse;

public class IncomePasswordSettingConfirmFragment extends BaseFragment {

	/**
	 * Argument key for the removal flag; newInstance is the only place that sets it.
	 */
	private static String STEP_IS_REMOVE_PASSWORD = "step_is_remove_password";

	public static Fragment newInstance(boolean isRemovePassword) {
		Bundle bundle = new Bundle();
		IncomePasswordSettingConfirmFragment fragment = new IncomePasswordSettingConfirmFragment();
		bundle.putBoolean(STEP_IS_REMOVE_PASSWORD, isRemovePassword);
		fragment.setArguments(bundle);
		return fragment;
	}

	private IncomeVerifyCodeListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host activity does not implement
		// IncomeVerifyCodeListener.
		listener = (IncomeVerifyCodeListener) getActivity();
	}

	@OnClick(R.id.toback)
	public void onClickFinish() {
		getActivity().finish();
	}

	@BindView(R.id.tips)
	TextView tipsUI;

	@BindView(R.id.verification_code_view)
	VerificationCodeView verificationCodeView;

	@BindView(R.id.btn_resend_verify_code)
	View resendView;

	private NetEngine netEngine;

	private boolean isInRemovePasswordStep = false;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on arguments set by newInstance; getArguments() is null for a fragment created
		// any other way.
		isInRemovePasswordStep = getArguments().getBoolean(STEP_IS_REMOVE_PASSWORD);
		netEngine = NetEngine.getInstance(requireActivity());
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_income_password_submit, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
		fetchVerifyCode();
	}

	private void initView() {
		// Runs the server check each time the code view reports that all digits are entered.
		verificationCodeView.setOnCodeFinishListener(this::verifyInputCode);
	}

	private void verifyInputCode(String code) {
		netEngine.checkVerifyCode(code, new SimpleResponseListener<BaseResponse>() {
			@Override
			public void onFail(BaseResponse model) {
				setErrorTips(model.message);
				showReSendCodeBtn();
			}

			@Override
			public void onSuccess(BaseResponse model) {
				// Removal mode cancels the password here; otherwise the host decides the next
				// step.
				if (isInRemovePasswordStep) {
					doRemoveHandPasswordJob();
				} else {
					listener.onCheckSuccess();
				}
			}
		}, this);
	}

	private void showReSendCodeBtn() {
		resendView.setVisibility(View.VISIBLE);
		resendView.setEnabled(true);
	}

	@OnClick(R.id.btn_resend_verify_code)
	void onClickResendCodeBtn(View view) {
		// Every child of the code view is assumed to be an EditText; the cast throws otherwise.
		for (int i = 0; i < verificationCodeView.getChildCount(); i++) {
			((EditText) verificationCodeView.getChildAt(i)).setText("");
		}

		verificationCodeView.getChildAt(0).requestFocus();

		fetchVerifyCode();
		// Stays disabled until a failed fetch or check calls showReSendCodeBtn again.
		view.setEnabled(false);
	}

	private void fetchVerifyCode() {
		netEngine.fetchVerifyCode(new SimpleResponseListener<VerifyCodeResponse>() {
			@Override
			public void onSuccess(VerifyCodeResponse model) {
				setNormalTips("短信已经发送至手机" + model.mobile);
			}

			@Override
			public void onFail(VerifyCodeResponse response) {
				setErrorTips(response.message);
				showReSendCodeBtn();
			}
		}, this);
	}

	private void setNormalTips(String txt) {
		tipsUI.setText(txt);
		tipsUI.setTextColor(getResources().getColor(R.color.income_password_normal));
	}

	private void setErrorTips(String errorMessage) {
		tipsUI.setText(errorMessage);
		tipsUI.setTextColor(getResources().getColor(R.color.income_password_error));
	}

	interface IncomeVerifyCodeListener {
		void onCheckSuccess();
	}

	private void doRemoveHandPasswordJob() {
		netEngine.cancelHandPassword(new SimpleResponseListener<BaseResponse>() {
			@Override
			public void onSuccess(BaseResponse model) {
				SPData.setIncomePassword("");
				SPData.setHandPasswordTryTimes(0);
				ToastUtil.showShort("取消手势密码成功");
				// Reuses the back handler to close the host activity after removal.
				onClickFinish();
			}

			@Override
			public void onFail(BaseResponse model) {
				// Unlike the other failures, this one does not reveal the resend button.
				setErrorTips(model.message);
			}
		}, this);
	}
}
