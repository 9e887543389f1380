/*
 * Response model that adds a mobile number string to the shared base response fields.
 */
package com.brivolia.doctor.refactor.setting.phone;

import com.brivolia.doctor.refactor.core.model.BaseResponse;

public class VerifyCodeResponse extends BaseResponse{
    /**
     * 手机号
     */
    public String mobile;
}
