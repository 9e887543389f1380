/*
 * Serializable withdrawal account with getters and setters for id, bank name, number, holder name
 * and latest flag. status has a setter and is otherwise read only by toString.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 提现账户，latest 为 1 的是默认账户
 */
public class Bankcard implements Serializable {
    /**
     * Primitive, so an unset id reads as 0.
     */
    private int bankAccountId;
    private String bankName;
    private String bankNo;
    private String fullName;
    private int latest;
    private int status;

    public int getBankAccountId() {
        return bankAccountId;
    }

    public void setBankAccountId(int bankAccountId) {
        this.bankAccountId = bankAccountId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankNo() {
        return bankNo;
    }

    public void setBankNo(String bankNo) {
        this.bankNo = bankNo;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getLatest() {
        return latest;
    }

    public void setLatest(int latest) {
        this.latest = latest;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Lists all six fields in declaration order; unset string fields appear as "null".
        return "Bankcard{bankAccountId=" + bankAccountId + ", bankName=" + bankName + ", bankNo=" + bankNo
                + ", fullName=" + fullName + ", latest=" + latest + ", status=" + status + "}";
    }
}
