/*
 * Lets the gesture-lock presenters drive the lock screen without touching Android views;
 * IncomePasswordLockFragment implements it.
 */
package com.brivolia.doctor.refactor.income.password;

import com.brivolia.doctor.refactor.income.password.verify.LockViewGestureMode;

/**
 * 收益账户GestureLock页面UI接口
 */

public interface IncomePasswordLockUI {
        void setAccount(String phone);
        void showDoctorAvatar(String avatarUrl);
        void updateTips(String word);
        void updateTipsAndShowLockError(String word);
        void setNavTitle(String title);
        void showForgetPasswordConfirmDialog();
        void setGestureMode(LockViewGestureMode mode);
        void showLockViewError();
        /**
         * In the fragment's implementation this closes the host activity, not only the lock
         * screen.
         */
        void finish();
        void showResetAndRemoveMenu();
        void clearLockView();
        void showGestureModeChangeMenu();

        void showLoading(String message);
        void hideLoading(String message);
        /**
         * Offers the SMS reset after too many wrong gestures.
         */
        void showWrongPasswordPromptDialog();
}
