/*
 * Gson model of one bank account. Its boxed fields stay null when their key is absent.
 */
package com.brivolia.doctor.refactor.income.summarize.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

//银行账号信息
public class BankAccount {
    @SerializedName("bankAccountId")
    @Expose
    public Integer bankAccountId;
    @SerializedName("bankName")
    @Expose
    public String bankName;
    @SerializedName("bankNo")
    @Expose
    public String bankNo;
    @SerializedName("fullName")
    @Expose
    public String fullName;
    @SerializedName("latest")
    @Expose
    public Integer latest;

    @SerializedName("status")
    @Expose
    public Integer status;

    /**
     * True only when latest equals 1. A null latest throws NullPointerException on unboxing.
     */
    public boolean isDefaultWithdrawWay(){
        return latest == 1;
    }
}
