/*
 * Request type that passes its arguments to BaseRequest, reordering listener and class to match
 * that constructor, then turns caching off with setShouldCache(false). Every instance is built
 * this way.
 */
package com.brivolia.doctor.refactor.income.net;

import com.brivolia.doctor.refactor.core.model.BaseResponse;
import com.brivolia.doctor.refactor.core.net.request.BaseRequest;
import com.brivolia.doctor.refactor.core.net.request.ResponseListener;

public class GETRequestWithNoCache<T extends BaseResponse> extends BaseRequest<T> {

    public GETRequestWithNoCache(String url, ResponseListener<T> listener,
                                 Class<T> clazz, Object tag) {
        super(url, clazz, listener, tag);
        setShouldCache(false);
    }

}
