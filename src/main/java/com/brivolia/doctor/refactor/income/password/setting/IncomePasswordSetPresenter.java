/*
 * Drives gesture-password creation by asking the user to draw the same gesture twice. The first
 * legal gesture is stored in a field and the lock view is cleared; a later gesture is compared
 * with that stored value. A mismatch shows an error, while a match hashes the gesture and sends it
 * to the server through the inherited netEngine. Only after the server accepts does the presenter
 * save the hash locally, reset the try counter, post a change event and close the UI. On failure
 * it just hides the loading indicator so the user can try again.
 */
package com.brivolia.doctor.refactor.income.password.setting;

import android.app.Activity;
import android.text.TextUtils;

import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.net.request.SimpleResponseListener;
import com.brivolia.doctor.refactor.core.util.ToastUtil;
import com.brivolia.doctor.refactor.income.password.BaseIncomePasswordLockPresenter;
import com.brivolia.doctor.refactor.income.password.IncomePasswordLockUI;
import com.brivolia.doctor.refactor.income.password.setting.event.IncomePasswordChangeEvent;
import com.brivolia.doctor.refactor.income.password.setting.model.UpdateHandPasswordResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.greenrobot.eventbus.EventBus;

public class IncomePasswordSetPresenter extends BaseIncomePasswordLockPresenter {
    /**
     * First accepted drawing; null or empty means no first drawing yet. It is kept after a
     * mismatch, so each later drawing is compared with this same first one.
     */
    private String gestureResult;

    public IncomePasswordSetPresenter(IncomePasswordLockUI ui, Activity activity) {
        super(ui, activity);
    }

    @Override
    protected void initTipsContent() {
        ui.updateTips("请绘制解锁密码");
    }

    @Override
    protected void onReceiveLegalGesture(String gestureResult) {
        if (TextUtils.isEmpty(this.gestureResult)) {
            this.gestureResult = gestureResult;
            this.ui.updateTips("请再次绘制解锁密码");
            ui.clearLockView();
        } else {
            if (!this.gestureResult.equals(gestureResult)) {
                ui.updateTipsAndShowLockError("与上次绘制不一致，请重新绘制");
            } else {
                ui.showLoading("");
                // MD5 of the gesture string, hex-encoded: the 16-byte digest becomes a
                // 32-character lowercase string, and this same value is sent to the server and
                // stored locally.
                final String encryptPassword = String.valueOf(Hex.encodeHex(DigestUtils.md5(this.gestureResult)));
                netEngine.updateHandPassword(encryptPassword, new SimpleResponseListener<UpdateHandPasswordResponse>() {
                    @Override
                    public void onSuccess(UpdateHandPasswordResponse model) {
                        // Local state changes only after a server success, so a failed request
                        // leaves the stored password and try counter as they were.
                        SPData.setHandPasswordTryTimes(0);
                        SPData.setIncomePassword(encryptPassword);
                        EventBus.getDefault().post(new IncomePasswordChangeEvent());
                        ToastUtil.showShort("手势密码设置成功");
                        ui.finish();
                    }

                    @Override
                    public void onFail(UpdateHandPasswordResponse model) {
                        // Calls the base listener's failure handling first, then removes the
                        // loading indicator that was shown before the request.
                        super.onFail(model);
                        ui.hideLoading("");
                    }
                }, "sethandpassword");
            }
        }
    }

    @Override
    protected String getNavTitle() {
        return "创建手势密码";
    }

    @Override
    protected void updateMenuAreaVisibility() {
        // do nothing
    }

    @Override
    public void onGestureStart() {
        // do nothing
    }
}
