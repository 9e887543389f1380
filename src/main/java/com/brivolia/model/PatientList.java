/*
 * Carries an error code with two patient lists, current and deleted, both null until assigned.
 */
package com.brivolia.model;

import java.util.ArrayList;

/**
 * 医生的患者列表
 */
public class PatientList {
    private String errorCode;
    private ArrayList<Patient> patients;
    private ArrayList<Patient> deletedPatients;

    public String getErrorCode() {
        return errorCode;
    }

    public ArrayList<Patient> getPatients() {
        return patients;
    }

    public ArrayList<Patient> getDeletedPatients() {
        return deletedPatients;
    }
}
