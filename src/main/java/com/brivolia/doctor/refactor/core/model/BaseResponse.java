/*
 * Base type that BaseRequest requires for its parsed result; Gson fills these string fields by
 * their serialized names.
 */
package com.brivolia.doctor.refactor.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 所有接口返回的公共部分：errorCode 为 "ACK" 表示成功，否则 message 为失败原因
 */
public class BaseResponse {

    @SerializedName("errorCode")
    @Expose
    public String errorCode;
    @SerializedName("result")
    @Expose
    public String result;
    @SerializedName("message")
    @Expose
    public String message;
}
