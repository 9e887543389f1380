package com.brivolia.doctor.refactor.core.net.request;

import com.android.volley.VolleyError;

/**
 * 接口回调：onSuccess 为 errorCode 是 "ACK" 的返回，onFail 为其它返回，onError 为网络或解析错误
 */
public interface ResponseListener<T> {
    /**
     * Volley calls exactly one of these per request, and none if the request was cancelled.
     */
    void onSuccess(T model);

    void onFail(T model);

    void onError(VolleyError error);
}
