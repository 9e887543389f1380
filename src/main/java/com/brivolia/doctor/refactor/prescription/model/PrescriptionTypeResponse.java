/*
 * Gson response that holds the prescription types read from the prescriptionType array, on top of
 * BaseResponse.
 */
package com.brivolia.doctor.refactor.prescription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brivolia.doctor.refactor.core.model.BaseResponse;

import java.util.List;

public class PrescriptionTypeResponse extends BaseResponse {
    @SerializedName("prescriptionType")
    @Expose
    public List<PrescriptionType> prescriptionTypes = null;
}
