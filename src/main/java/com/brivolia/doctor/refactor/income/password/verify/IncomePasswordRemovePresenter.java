/*
 * Reuses the gesture check flow, but once the gesture matches it asks the server to cancel the
 * hand password. Only a server success clears the stored password and the failure count and posts
 * the verify-success event. A server failure just toasts the server's message and leaves local
 * state as it was.
 */
package com.brivolia.doctor.refactor.income.password.verify;

import android.app.Activity;

import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.model.BaseResponse;
import com.brivolia.doctor.refactor.core.net.request.SimpleResponseListener;
import com.brivolia.doctor.refactor.core.util.ToastUtil;
import com.brivolia.doctor.refactor.income.password.IncomePasswordLockUI;
import com.brivolia.doctor.refactor.income.password.event.IncomePasswordVerifySuccessEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 清除密码P
 */
public class IncomePasswordRemovePresenter extends IncomePasswordCheckPresenter {
    public IncomePasswordRemovePresenter(IncomePasswordLockUI ui, Activity context) {
        super(ui, context);
    }

    @Override
    protected void updateMenuAreaVisibility() {
        // Shows only the gesture mode menu; the reset and remove menus that the parent adds are
        // left out.
        ui.showGestureModeChangeMenu();
    }

    @Override
    protected void onPasswordVerifySuccess() {
        netEngine.cancelHandPassword(new SimpleResponseListener<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                SPData.setIncomePassword("");
                SPData.setHandPasswordTryTimes(0);
                EventBus.getDefault().post(new IncomePasswordVerifySuccessEvent());
            }

            @Override
            public void onFail(BaseResponse response) {
                ToastUtil.showShort(response.message);
            }
        }, this);
    }

    @Override
    protected String getNavTitle() {
        return "清除手势密码";
    }
}
