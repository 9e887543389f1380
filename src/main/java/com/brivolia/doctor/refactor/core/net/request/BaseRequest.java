/*
 * Volley GET request that decodes the body with Gson on Volley's network thread, then on the
 * delivery thread routes the model to onSuccess or onFail by errorCode. Transport and parse errors
 * reach onError through the error listener handed to super.
 */
package com.brivolia.doctor.refactor.core.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivolia.doctor.refactor.core.model.BaseResponse;

import java.io.UnsupportedEncodingException;

/**
 * GET 请求，返回的 JSON 用 Gson 解析成 clazz；errorCode 为 "ACK" 回调 onSuccess，否则 onFail，
 * 网络错误和解析错误回调 onError
 */
public class BaseRequest<T extends BaseResponse> extends Request<T> {

    /**
     * One Gson shared by all requests rather than built per parse.
     */
    private static final Gson GSON = new Gson();

    private final Class<T> clazz;
    private final ResponseListener<T> listener;

    public BaseRequest(String url, Class<T> clazz, final ResponseListener<T> listener, Object tag) {
        // Built before the fields are assigned, so it captures the constructor parameter rather
        // than this.listener.
        super(Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        });
        this.clazz = clazz;
        this.listener = listener;
        setTag(tag);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8 when none is
            // given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T model = GSON.fromJson(json, clazz);
            // Gson returns null for an empty body; passing that on would make deliverResponse fail
            // on response.errorCode.
            if (model == null) {
                // 空的返回内容
                return Response.error(new ParseError(response));
            }
            return Response.success(model, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Comparing from the constant side sends a reply with no errorCode to onFail instead of
        // throwing.
        if ("ACK".equals(response.errorCode)) {
            listener.onSuccess(response);
        } else {
            listener.onFail(response);
        }
    }
}
