/*
 * Mutable prescription being assembled, covering patient details, drug type and processing way,
 * usage, dosage, quantity, fees, advice, diagnosis and drug items. Every field has a plain getter
 * and setter with no checks, so nulls, empty strings and negative quantities pass through
 * unchanged. Unlike the read-only historical record, the id here is a String, the patient name
 * field is fullname, and it also carries a prescription name and a unit price. Being Serializable,
 * it can be passed whole between components, items list included.
 */
package com.brivolia.model;

import java.io.Serializable;
import java.util.List;

/**
 * 处方
 */
public class Prescription implements Serializable {
    /**
     * Text id, so matching it against the Integer id of a historical record needs a conversion.
     */
    private String prescriptionId;
    private String patientAccountNo;
    private String fullname;
    private String mobile;
    private String sex;
    private String age;
    private String drugType;
    private Integer processingWay;
    private String prescriptionName;
    private String usage;
    private String dosage;
    /**
     * Boxed Integer that stays null until set, so unboxing an unset quantity throws
     * NullPointerException.
     */
    private Integer qty;
    private Double inquiryFee;
    private String takeMedicineTime;
    /**
     * Stored as given; the DoctorAdviceContent phrases are saved joined with commas, so a caller
     * built from those entries puts the joined string here.
     */
    private String doctorAdvice;
    private String memo;
    private String diagnosis;
    private List<Drug> items;
    /**
     * Both prices are strings, so any total derived from unitPrice and qty must be parsed,
     * multiplied and formatted by the caller; this class does no arithmetic.
     */
    private String unitPrice;
    private String totalPrice;
    private String createdOn;

    public String getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(String prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public void setPatientAccountNo(String patientAccountNo) {
        this.patientAccountNo = patientAccountNo;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public Integer getProcessingWay() {
        return processingWay;
    }

    public void setProcessingWay(Integer processingWay) {
        this.processingWay = processingWay;
    }

    public String getPrescriptionName() {
        return prescriptionName;
    }

    public void setPrescriptionName(String prescriptionName) {
        this.prescriptionName = prescriptionName;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getDosage() {
        return dosage;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public Integer getQty() {
        return qty;
    }

    public void setQty(Integer qty) {
        this.qty = qty;
    }

    public Double getInquiryFee() {
        return inquiryFee;
    }

    public void setInquiryFee(Double inquiryFee) {
        this.inquiryFee = inquiryFee;
    }

    public String getTakeMedicineTime() {
        return takeMedicineTime;
    }

    public void setTakeMedicineTime(String takeMedicineTime) {
        this.takeMedicineTime = takeMedicineTime;
    }

    public String getDoctorAdvice() {
        return doctorAdvice;
    }

    public void setDoctorAdvice(String doctorAdvice) {
        this.doctorAdvice = doctorAdvice;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public List<Drug> getItems() {
        return items;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show up here and in what
     * getItems returns.
     */
    public void setItems(List<Drug> items) {
        this.items = items;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }
}
