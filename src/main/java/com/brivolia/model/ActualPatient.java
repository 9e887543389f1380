/*
 * Serializable record of one person with an account number, name, sex, age, mobile and a default
 * flag; only the account number can be set here, and the rest are read through getters.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 实际就诊人，本地以 FinalDb 缓存
 */
public class ActualPatient implements Serializable {
    private Integer actualPatientId; // 本地读取时按它倒序
    private String patientAccountNo;
    private String fullName;
    private String sex;
    /**
     * Integer, so a missing age stays null rather than 0.
     */
    private Integer age;
    private String mobile;
    /**
     * A primitive, so an unset value reads as false.
     */
    private boolean defaultPatient;

    public void setPatientAccountNo(String patientAccountNo) {
        this.patientAccountNo = patientAccountNo;
    }

    public String getFullName() {
        return fullName;
    }

    public String getSex() {
        return sex;
    }

    public Integer getAge() {
        return age;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean isDefaultPatient() {
        return defaultPatient;
    }
}
