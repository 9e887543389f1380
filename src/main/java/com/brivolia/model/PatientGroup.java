/*
 * Mutable group row with a name, a number and the owning doctor's account; the account can be set
 * but not read here.
 */
package com.brivolia.model;

/**
 * 患者分组，本地以 FinalDb 缓存
 */
public class PatientGroup {
    private String doctorAccountNo; // 本地表按它区分医生
    private String groupName;
    /**
     * A String, so any counting or sorting on it needs parsing first.
     */
    private String number;

    public void setDoctorAccountNo(String doctorAccountNo) {
        this.doctorAccountNo = doctorAccountNo;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
