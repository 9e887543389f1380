/*
 * Runs the shared logic of a gesture-lock screen through the IncomePasswordLockUI it is given,
 * while subclasses supply the title, menu visibility, tips and what to do with an accepted
 * gesture. start() must run first: it fetches the network engine, reads the stored show-path
 * preference and fills the screen. Each finished gesture passes a length check before it reaches
 * the subclass.
 */
package com.brivolia.doctor.refactor.income.password;

import android.app.Activity;
import android.text.TextUtils;

import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.net.NetEngine;
import com.brivolia.doctor.refactor.income.password.event.IncomePasswordRemoveEvent;
import com.brivolia.doctor.refactor.income.password.setting.IncomePasswordSettingActivity;
import com.brivolia.doctor.refactor.income.password.verify.LockViewGestureMode;
import com.brivolia.model.Doctor;

import org.greenrobot.eventbus.EventBus;

/**
 * 收益账户GestureLock页面，PRESENTER基类
 */

public abstract class BaseIncomePasswordLockPresenter {

        protected IncomePasswordLockUI ui;

        protected NetEngine netEngine;
        protected Activity activity;
        /**
         * Defaults to true but is overwritten from stored preferences in start(), and
         * changeGestureMode() flips and saves it.
         */
        protected boolean showGesturePath = true;

        public BaseIncomePasswordLockPresenter(IncomePasswordLockUI ui, Activity activity) {
                this.ui = ui;
                this.activity = activity;
        }

        public void start() {
                netEngine = NetEngine.getInstance(activity);
                showGesturePath = SPData.isIncomePasswordPathShow();
                initView();
        }

        protected void initView() {
                ui.setNavTitle(getNavTitle());
                updateAvatar();    // 不需要去请求网络，可以通过SPData.getDoctor()去拿
                ui.setAccount(getHidedPhone());
                updateGestureMode();
                updateMenuAreaVisibility();
                initTipsContent();
        }

        abstract protected String getNavTitle();
        abstract protected void updateMenuAreaVisibility();
        abstract protected void initTipsContent();

        private void updateAvatar() {
                Doctor doctor = SPData.getDoctor();
                // Builds the avatar URL by appending either the doctor's stored picture path or a
                // default icon path to a fixed image host; a missing doctor and an empty picture
                // both fall back to the default.
                String avatarPath = "https://image.clinic-app.example";
                if (doctor != null) {
                        if (!TextUtils.isEmpty(doctor.getPic())) {
                                avatarPath += doctor.getPic();
                        } else {
                                avatarPath += "/media/account/icon_doctor.png";
                        }
                } else {
                        avatarPath += "/media/account/icon_doctor.png";
                }
                ui.showDoctorAvatar(avatarPath);
        }

        private String getHidedPhone() {
                String phone = SPData.getAccountNo();
                // Masks characters four to seven of an 11-character account, e.g. 13812345678
                // becomes 138****5678; shorter values are shown unmasked, and longer ones keep
                // every character from index 7 on.
                if (phone.length() < 11) return phone;
                StringBuffer hidePhone = new StringBuffer(11);
                hidePhone.append(phone.substring(0, 3)).append("****").append(phone.substring(7));
                return hidePhone.toString();
        }

        private void updateGestureMode() {
                ui.setGestureMode(showGesturePath ? LockViewGestureMode.SHOW : LockViewGestureMode.HIDE);
        }

        public void changeGestureMode() {
                showGesturePath = !showGesturePath;
                SPData.setIncomePasswordPathShow(showGesturePath);
                updateGestureMode();
        }

        public void onGestureEnd(String gesture) {
                boolean legal = checkGestureLegal(gesture);

                if (!legal)
                     return;

                onReceiveLegalGesture(gesture);
        }

        abstract protected void onReceiveLegalGesture(String gesture);

        protected boolean checkGestureLegal(String gesture) {
                // Gestures shorter than four characters get an error tip and the lock view's error
                // state, so subclasses only see gestures of four or more.
                if (gesture.length() < 4) {
                        ui.updateTipsAndShowLockError("最少绘制4位密码，请重新绘制");
                        return false;
                } else {
                        return true;
                }
        }

        public abstract void onGestureStart();

        void removePassword() {
                // Posting the event lets IncomeActivity swap in a lock screen in remove mode; this
                // presenter itself stores nothing.
                EventBus.getDefault().post(new IncomePasswordRemoveEvent());
        }

        public void resetPassword() {
                activity.startActivity(IncomePasswordSettingActivity.newIntent(activity, IncomePasswordSettingActivity.STEP.RESETTING));
        }

        public void forgetPassword() {
                // Only asks for confirmation; the actual reset starts from the dialog's OK handler
                // in IncomeActivity.
                ui.showForgetPasswordConfirmDialog();
        }
}
