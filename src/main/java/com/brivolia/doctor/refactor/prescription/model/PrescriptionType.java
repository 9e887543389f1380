/*
 * Gson model of one prescription type, read from JSON as a name and a value.
 */
package com.brivolia.doctor.refactor.prescription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrescriptionType {
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("value")
    @Expose
    public String value;
}
