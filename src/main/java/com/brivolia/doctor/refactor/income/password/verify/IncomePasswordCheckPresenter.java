/*
 * Checks a drawn gesture against the stored income password and counts failures. start() reloads
 * the failure count from SPData. Each legal gesture is then hashed and compared. A match resets
 * the count and posts IncomePasswordVerifySuccessEvent; a mismatch raises the count and updates
 * the tips. Subclasses change what a match does by overriding onPasswordVerifySuccess.
 */
package com.brivolia.doctor.refactor.income.password.verify;

import android.app.Activity;

import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.income.password.BaseIncomePasswordLockPresenter;
import com.brivolia.doctor.refactor.income.password.IncomePasswordLockUI;
import com.brivolia.doctor.refactor.income.password.event.IncomePasswordVerifySuccessEvent;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 验证手势密码P
 */
public class IncomePasswordCheckPresenter extends BaseIncomePasswordLockPresenter {
    /**
     * Consecutive failures, written back to SPData after every change so the count survives
     * leaving and reopening the screen.
     */
    private int handPasswordTryTimes = 0;

    public IncomePasswordCheckPresenter(IncomePasswordLockUI ui, Activity context) {
        super(ui, context);
    }

    @Override
    public void start() {
        super.start();

        handPasswordTryTimes = SPData.getHandPasswordTryTimes();
    }

    @Override
    public void onGestureStart() {
        ui.updateTips("请绘制解锁密码");
    }

    @Override
    protected void onReceiveLegalGesture(String password) {
        if (isPasswordVerify(password)) {
            onPasswordVerifySuccess();
        } else {
            handlePasswordError();
        }
    }

    /**
     * The success step; IncomePasswordRemovePresenter overrides it to call the server before
     * anything is reset.
     */
    protected void onPasswordVerifySuccess() {
        SPData.setHandPasswordTryTimes(0);
        EventBus.getDefault().post(new IncomePasswordVerifySuccessEvent());
    }

    @Override
    protected void updateMenuAreaVisibility() {
        ui.showResetAndRemoveMenu();
        ui.showGestureModeChangeMenu();
    }

    @Override
    protected void initTipsContent() {
        ui.updateTips("请绘制解锁密码");
    }

    private void handlePasswordError() {
        handPasswordTryTimes++;
        SPData.setHandPasswordTryTimes(handPasswordTryTimes);

        String tips = "最后的机会啦";
        // With five allowed tries: after 1 failure the tip reads 4 remaining, after 3 it reads 2,
        // after 4 the last-chance text stays, and from 5 on it reads only the error and the dialog
        // below opens.
        if (handPasswordTryTimes < 5 - 1) {
            tips = "密码错误，还可以尝试" + (5 - handPasswordTryTimes) + "次";
        }
        if (handPasswordTryTimes >= 5) {
            tips = "密码错误";
        }

        ui.updateTipsAndShowLockError(tips);
        ui.updateTips(tips);

        if (handPasswordTryTimes >= 5) {
            ui.showWrongPasswordPromptDialog();
        }
    }

    private boolean isPasswordVerify(String password) {
        // MD5-hashes the gesture string, hex-encodes the digest and compares it to the stored
        // value ignoring case, so the stored password must be kept as a hex MD5 digest.
        return SPData.getIncomePassword().equalsIgnoreCase(String.valueOf(Hex.encodeHex(DigestUtils.md5(password))));
    }

    @Override
    protected String getNavTitle() {
        return "验证手势密码";
    }
}
