/*
 * Reply to a hand-password update that carries only the inherited base fields.
 */
package com.brivolia.doctor.refactor.income.password.setting.model;

import com.brivolia.doctor.refactor.core.model.BaseResponse;

public class UpdateHandPasswordResponse extends BaseResponse {
}
