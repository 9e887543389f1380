/*
 * One page of historical prescriptions plus its error code and page count; totalPages is a
 * primitive int, so it reads 0 rather than null when never set.
 */
package com.brivolia.model;

import java.util.List;

/**
 * 历史处方分页列表
 */
public class PrescribeDetailList {
    private String errorCode;
    private int totalPages;
    private List<PrescribeDetail> patientPrescription;

    public String getErrorCode() {
        return errorCode;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public List<PrescribeDetail> getPatientPrescription() {
        return patientPrescription;
    }
}
