/*
 * Base listener that leaves only onSuccess to implement and turns failures and errors into short
 * toasts.
 */
package com.brivolia.doctor.refactor.core.net.request;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.brivolia.doctor.refactor.core.model.BaseResponse;
import com.brivolia.doctor.refactor.core.util.ToastUtil;

/**
 * 只需实现 onSuccess；失败时默认提示服务器返回的 message，网络错误时提示网络异常
 */
public abstract class SimpleResponseListener<T extends BaseResponse> implements ResponseListener<T> {

    @Override
    public void onFail(T model) {
        // A failed reply without a message shows nothing, so the user gets no toast in that case.
        if (!TextUtils.isEmpty(model.message)) {
            ToastUtil.showShort(model.message);
        }
    }

    @Override
    public void onError(VolleyError error) {
        ToastUtil.showShort("网络异常，请稍后再试");
    }
}
