/*
 * Hosts the income screens in one fragment container, showing the summary directly when no income
 * password is stored and a gesture-lock screen otherwise. It listens on the default EventBus
 * between onCreate and onDestroy so that lock presenters can swap the container, and it handles
 * the lock fragment's confirm-dialog clicks by tag to either start the password reset or close the
 * screen.
 */
package com.brivolia.doctor.refactor.income;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.activity.AbstractBaseActivity;
import com.brivolia.doctor.refactor.core.dialog.ConfirmDialogFragment;
import com.brivolia.doctor.refactor.income.password.IncomePasswordLockFragment;
import com.brivolia.doctor.refactor.income.password.event.IncomePasswordRemoveEvent;
import com.brivolia.doctor.refactor.income.password.event.IncomePasswordVerifySuccessEvent;
import com.brivolia.doctor.refactor.income.password.setting.IncomePasswordSettingActivity;
import com.brivolia.doctor.refactor.income.summarize.IncomeSummarizeFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 收益总览Activity
 */

public class IncomeActivity extends AbstractBaseActivity implements ConfirmDialogFragment.OnDialogClickListener {

        public static Intent newIntent(Context context) {
                return new Intent(context, IncomeActivity.class);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_income);
                EventBus.getDefault().register(this);
                // 手势密码错误次数已达上限时，直接进入重置密码流程
                if (!TextUtils.isEmpty(SPData.getIncomePassword()) && SPData.getHandPasswordTryTimes() >= 5) {
                        startResetPasswordActivity();
                } else {
                        initFragment();
                }
        }

        @Override
        public void onDestroy() {
                EventBus.getDefault().unregister(this);
                super.onDestroy();
        }

        private void initFragment() {
                // An empty stored password means no lock is set, so the summary opens directly;
                // otherwise the lock fragment opens in verify mode.
                Fragment fragment = TextUtils.isEmpty(SPData.getIncomePassword()) ?
                        IncomeSummarizeFragment.newInstance() : IncomePasswordLockFragment.newInstance(IncomePasswordLockFragment.TYPE_VERIFY_PASSWORD);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onIncomePasswordVerifySuccess(IncomePasswordVerifySuccessEvent event) {
                // Runs on the main thread so the fragment transaction is made where the fragment
                // manager expects it.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, IncomeSummarizeFragment.newInstance()).commit();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onIncomePasswordRemove(IncomePasswordRemoveEvent event) {
                // Swaps the current fragment for a lock screen in remove mode, sliding it in from
                // the right.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left).
                        replace(R.id.fragment_container, IncomePasswordLockFragment.newInstance(IncomePasswordLockFragment.TYPE_REMOVE_PASSWORD)).commit();
        }

        private void startResetPasswordActivity() {
                startActivity(IncomePasswordSettingActivity.newIntent(this, IncomePasswordSettingActivity.STEP.RESETTING));
                // Finishing keeps this screen off the back stack, so backing out of the reset
                // screen does not return here.
                finish();
        }

        @Override
        public void onDialogClickOK(String tag) {
                // Confirming either dialog starts the SMS reset flow; tags are compared
                // case-insensitively.
                if (tag.equalsIgnoreCase(IncomePasswordLockFragment.RESET_PASSWORD_CONFIRM_DIALOG) ||
                        tag.equalsIgnoreCase(IncomePasswordLockFragment.WRONG_PASSWORD_PROMPT_DIALOG)) {
                        startResetPasswordActivity();}
        }

        @Override
        public void onDialogClickCancel(String tag) {
                // Cancelling the forgot-password dialog leaves the lock screen open, while
                // cancelling the too-many-errors prompt closes the activity.
                if (tag.equalsIgnoreCase(IncomePasswordLockFragment.RESET_PASSWORD_CONFIRM_DIALOG)) { }
                else if (tag.equalsIgnoreCase(IncomePasswordLockFragment.WRONG_PASSWORD_PROMPT_DIALOG)) {
                        finish();}
        }
}
