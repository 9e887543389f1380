/*
 * Read-only record of one historical prescription, from patient identity through drug type, usage,
 * fees, diagnosis, line items and a display status. It has no setters or constructor, so every
 * field stays null until its private field is written directly, and each getter hands back the
 * stored value. Because it is Serializable, Java serialization also walks the items list and its
 * elements.
 */
package com.brivolia.model;

import java.io.Serializable;
import java.util.List;

/**
 * 历史处方明细
 */
public class PrescribeDetail implements Serializable {
    private Integer prescriptionId;
    private String patientAccountNo;
    private String patientName;
    private String mobile;
    private String sex;
    private String age;
    private String drugType;
    private String drugTypeName;
    /**
     * Numeric code with no mapping in this class; as a boxed Integer it is null when absent, so
     * unboxing it unchecked throws.
     */
    private Integer processingWay;
    private String usage;
    private String dosage;
    private Integer qty;
    private Double inquiryFee;
    private String takeMedicineTime;
    private String doctorAdvice;
    private String memo;
    private String diagnosis;
    private List<Drug> items;
    /**
     * Kept as text while inquiryFee is a Double, so adding the two needs this string parsed first.
     */
    private String totalPrice;
    private String createdOn;
    private String displayStatusName;

    public Integer getPrescriptionId() {
        return prescriptionId;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getDrugType() {
        return drugType;
    }

    public String getDrugTypeName() {
        return drugTypeName;
    }

    public Integer getProcessingWay() {
        return processingWay;
    }

    public String getUsage() {
        return usage;
    }

    public String getDosage() {
        return dosage;
    }

    public Integer getQty() {
        return qty;
    }

    public Double getInquiryFee() {
        return inquiryFee;
    }

    public String getTakeMedicineTime() {
        return takeMedicineTime;
    }

    public String getDoctorAdvice() {
        return doctorAdvice;
    }

    public String getMemo() {
        return memo;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    /**
     * Returns the held list itself, so a caller that edits it changes this record too.
     */
    public List<Drug> getItems() {
        return items;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getDisplayStatusName() {
        return displayStatusName;
    }
}
