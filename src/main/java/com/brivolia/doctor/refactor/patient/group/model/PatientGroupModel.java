/*
 * Gson model of one patient group: its name, read from tagName, and an exist flag.
 */
package com.brivolia.doctor.refactor.patient.group.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PatientGroupModel {
    @SerializedName("exist")
    @Expose
    public String exist;
    @SerializedName("tagName")
    @Expose
    public String groupName;

    /**
     * True only when exist is exactly Y; the check is case-sensitive.
     */
    public boolean isInGroup() {
        return exist.equals("Y");
    }
}
