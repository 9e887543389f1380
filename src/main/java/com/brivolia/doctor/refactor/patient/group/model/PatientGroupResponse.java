/*
 * Gson response that carries the patient group list from the tags array, alongside whatever
 * BaseResponse holds.
 */
package com.brivolia.doctor.refactor.patient.group.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brivolia.doctor.refactor.core.model.BaseResponse;

import java.util.List;

public class PatientGroupResponse extends BaseResponse {

    /**
     * Stays null when the JSON has no tags key, so callers see null rather than an empty list.
     */
    @SerializedName("tags")
    @Expose
    public List<PatientGroupModel> groups = null;

}
