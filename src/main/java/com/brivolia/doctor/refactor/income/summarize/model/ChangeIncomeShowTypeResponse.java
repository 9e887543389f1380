/*
 * A response type that adds no fields to BaseResponse and only overrides toString.
 */
package com.brivolia.doctor.refactor.income.summarize.model;

import com.brivolia.doctor.refactor.core.model.BaseResponse;

public class ChangeIncomeShowTypeResponse extends BaseResponse {
    /**
     * Each inherited field is wrapped in quotes, so an empty value stays visible in logs.
     */
    @Override
    public String toString() {
        return "ChangeIncomeShowTypeResponse{" +
                "errorCode='" + errorCode + '\'' +
                ", result='" + result + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
