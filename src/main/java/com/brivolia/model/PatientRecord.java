/*
 * Write-only record: setters fill the doctor and patient account numbers, content and diagnosis,
 * and there are no getters here, so the values are read back only through the local cache.
 */
package com.brivolia.model;

/**
 * 患者最近一条病历，本地以 FinalDb 缓存
 */
public class PatientRecord {
    private String doctorAccountNo;
    private String patientAccountNo;
    private String content;
    private String diagnosis;

    public void setDoctorAccountNo(String doctorAccountNo) {
        this.doctorAccountNo = doctorAccountNo;
    }

    public void setPatientAccountNo(String patientAccountNo) {
        this.patientAccountNo = patientAccountNo;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }
}
