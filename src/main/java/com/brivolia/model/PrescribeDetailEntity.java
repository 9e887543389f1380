/*
 * Single-prescription response with an error code, a message and the prescription; there are no
 * setters, so all three stay null unless written directly.
 */
package com.brivolia.model;

/**
 * 单张历史处方
 */
public class PrescribeDetailEntity {
    private String errorCode;
    private String errorMsg;
    private PrescribeDetail patientPrescription;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public PrescribeDetail getPatientPrescription() {
        return patientPrescription;
    }
}
