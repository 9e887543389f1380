/*
 * Response model for the password change call; toString prints the inherited errorCode, result and
 * message fields, each in quotes.
 */
package com.brivolia.doctor.refactor.setting.user.model;

import com.brivolia.doctor.refactor.core.model.BaseResponse;

public class ChangePasswordResponse extends BaseResponse {

    @Override
    public String toString() {
        return "ChangePasswordResponse{" +
                "errorCode='" + errorCode + '\'' +
                ", result='" + result + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
