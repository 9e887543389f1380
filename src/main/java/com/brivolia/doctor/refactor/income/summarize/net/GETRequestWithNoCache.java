/*
 * A BaseRequest for response type T with caching turned off for every instance.
 */
package com.brivolia.doctor.refactor.income.summarize.net;

import com.brivolia.doctor.refactor.core.model.BaseResponse;
import com.brivolia.doctor.refactor.core.net.request.BaseRequest;
import com.brivolia.doctor.refactor.core.net.request.ResponseListener;

public class GETRequestWithNoCache<T extends BaseResponse> extends BaseRequest<T> {

    public GETRequestWithNoCache(String url, ResponseListener<T> listener, Class<T> clazz, Object tag) {
        // BaseRequest's constructor takes the class before the listener, the reverse of this
        // constructor's parameter order.
        super(url, clazz, listener, tag);
        setShouldCache(false);
    }
}
