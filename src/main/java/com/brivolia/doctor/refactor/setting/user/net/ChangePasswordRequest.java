/*
 * Typed request that parses its reply into ChangePasswordResponse and delivers it to the given
 * listener under the caller's tag. Caching is switched off, so every submission goes to the server
 * instead of being answered from a cached reply.
 */
package com.brivolia.doctor.refactor.setting.user.net;

import com.brivolia.doctor.refactor.core.net.request.BaseRequest;
import com.brivolia.doctor.refactor.core.net.request.ResponseListener;
import com.brivolia.doctor.refactor.setting.user.model.ChangePasswordResponse;

public class ChangePasswordRequest extends BaseRequest<ChangePasswordResponse> {

    public ChangePasswordRequest(String url, ResponseListener<ChangePasswordResponse> responseListener, Object tag) {
        super(url, ChangePasswordResponse.class, responseListener, tag);
        // 这些操作不需要缓存
        setShouldCache(false);
    }
}
