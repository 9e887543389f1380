/*
 * Pairs an error code with the list of classic prescriptions returned with it.
 */
package com.brivolia.model;

import java.util.List;

/**
 * 经典处方列表
 */
public class ClassicPrescriptionList {
    private String errorCode;
    private List<ClassicPrescription> prescriptions;

    public String getErrorCode() {
        return errorCode;
    }

    public List<ClassicPrescription> getPrescriptions() {
        return prescriptions;
    }
}
