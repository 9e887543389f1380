/*
 * Gson model of one bank account entry. isDefaultWithdrawWay treats a latest value of 1 as marking
 * the default withdrawal account.
 */
package com.brivolia.doctor.refactor.income.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BankAccount {
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("fullName")
    @Expose
    public String fullName;
    @SerializedName("bankAccountId")
    @Expose
    public Integer bankAccountId;
    @SerializedName("bankName")
    @Expose
    public String bankName;
    @SerializedName("latest")
    @Expose
    public Integer latest;
    @SerializedName("bankNo")
    @Expose
    public String bankNo;

    /**
     * latest is unboxed, so a null value throws NullPointerException; any value other than 1 means
     * not default.
     */
    public boolean isDefaultWithdrawWay() {
        return latest == 1;
    }
}
