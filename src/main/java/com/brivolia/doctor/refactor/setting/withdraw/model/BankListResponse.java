/*
 * Gson-mapped response that adds three account lists, under the keys bankAccounts, aliAccounts and
 * wechatAccounts, to the base response fields; a list stays null when its key is absent.
 */
package com.brivolia.doctor.refactor.setting.withdraw.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brivolia.doctor.refactor.core.model.BaseResponse;
import com.brivolia.doctor.refactor.income.summarize.model.BankAccount;

import java.util.List;

public class BankListResponse extends BaseResponse {

    @SerializedName("bankAccounts")
    @Expose
    public List<BankAccount> bankAccounts = null;
    @SerializedName("aliAccounts")
    @Expose
    public List<BankAccount> aliAccounts = null;
    @SerializedName("wechatAccounts")
    @Expose
    public List<BankAccount> wechatAccounts = null;


}
