/*
 * Response body for fetching the hand password, holding the value under the JSON key handPassword
 * on top of the base response fields.
 */
package com.brivolia.doctor.refactor.income.password.setting.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brivolia.doctor.refactor.core.model.BaseResponse;

public class FetchHandPasswordResponse extends BaseResponse {

    @SerializedName("handPassword")
    @Expose
    public String handPassword = "";
}
