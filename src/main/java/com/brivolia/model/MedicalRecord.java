/*
 * Serializable medical record entry with diagnosis, content, creation time, drug type and name,
 * prescription id, drug item description, patient name and a group flag. All fields use plain
 * accessors, but group has no setter and starts false.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 病历记录，prescriptionId 取其第一张处方
 */
public class MedicalRecord implements Serializable {
    private String diagnosis;
    private String content;
    /**
     * Kept as a string with no parsing here, so date formatting and ordering are left to the
     * caller.
     */
    private String createOn;
    /**
     * drugType and drugTypeName are set separately, and nothing here keeps them in step.
     */
    private String drugType;
    private String drugTypeName;
    private String prescriptionId;
    private String drugItemDesc;
    private String patientName;
    /**
     * No constructor or setter in this class changes it, so instances built here read false.
     */
    private boolean group;

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateOn() {
        return createOn;
    }

    public void setCreateOn(String createOn) {
        this.createOn = createOn;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public String getDrugTypeName() {
        return drugTypeName;
    }

    public void setDrugTypeName(String drugTypeName) {
        this.drugTypeName = drugTypeName;
    }

    public String getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(String prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

    public String getDrugItemDesc() {
        return drugItemDesc;
    }

    public void setDrugItemDesc(String drugItemDesc) {
        this.drugItemDesc = drugItemDesc;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public boolean isGroup() {
        return group;
    }
}
