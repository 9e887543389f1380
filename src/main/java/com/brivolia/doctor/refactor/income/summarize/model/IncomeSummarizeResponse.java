/*
 * Gson model of the income summary reply: balances, counts and per-source incomes, plus reward
 * texts and bank accounts. Most numbers are boxed Float or Integer, so an absent key leaves null,
 * while amtShowType is a primitive int and stays 0. The three money getters split drugIncome into
 * two 30% shares and the remainder, each as a two-decimal BigDecimal.
 */
package com.brivolia.doctor.refactor.income.summarize.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brivolia.doctor.refactor.core.model.BaseResponse;

import java.math.BigDecimal;
import java.util.List;

public class IncomeSummarizeResponse extends BaseResponse {

    @SerializedName("availWithdraw")
    @Expose
    public Boolean availWithdraw;

    @SerializedName("weixinBinded")
    @Expose
    public Float weixinBinded;

    @SerializedName("accountBalance")
    @Expose
    public Float accountBalance;
    @SerializedName("withdrawMoney")
    @Expose
    public Float withdrawMoney;
    @SerializedName("errorMsg")
    @Expose
    public String errorMsg;

    @SerializedName("totalIncome")
    @Expose
    public Float totalIncome;
    @SerializedName("guahaoNum")
    @Expose
    public Float guahaoNum;
    @SerializedName("monthIncome")
    @Expose
    public Float monthIncome;
    @SerializedName("withdrawTip")
    @Expose
    public String withdrawTip;
    @SerializedName("patientNum")
    @Expose
    public Float patientNum;

    @SerializedName("prescriptionNum")
    @Expose
    public Float prescriptionNum;

    @SerializedName("drugIncome")
    @Expose
    public Float drugIncome;

    @SerializedName("invitePatientNum")
    @Expose
    public Float invitePatientNum;
    /**
     * Integer rather than Float like its neighbours, so this value must arrive as a whole number
     * for Gson to read it.
     */
    @SerializedName("invitePatientIncome")
    @Expose
    public Integer invitePatientIncome;
    @SerializedName("questionNum")
    @Expose
    public Float questionNum;
    @SerializedName("questionIncome")
    @Expose
    public Float questionIncome;
    @SerializedName("commentNum")
    @Expose
    public Float commentNum;
    @SerializedName("inquiryFeeNum")
    @Expose
    public Float inquiryFeeNum;
    @SerializedName("inviteIncome")
    @Expose
    public Float inviteIncome;
    @SerializedName("luckyMoneyIncome")
    @Expose
    public Float luckyMoneyIncome;

    @SerializedName("inquiryFeeIncome")
    @Expose
    public Float inquiryFeeIncome;

    @SerializedName("inviteNum")
    @Expose
    public Float inviteNum;
    @SerializedName("luckyMoneyNum")
    @Expose
    public Float luckyMoneyNum;

    @SerializedName("moneyRewards")
    @Expose
    public List<String> moneyRewards = null;

    @SerializedName("amtShowType")
    @Expose
    public int amtShowType;

    @SerializedName("bankAccounts")
    @Expose
    public List<BankAccount> bankAccounts = null;

    /**
     * drugIncome and 0.3 are taken as the decimals they print as, so a share ending on a half cent
     * rounds up; e.g. 100.0 gives 30.00 and 693.25 gives 207.98. A null drugIncome throws.
     */
    public BigDecimal getEnvironmentProtectionMoney(){
        return new BigDecimal(drugIncome.toString()).multiply(new BigDecimal("0.3")).setScale(2, BigDecimal.ROUND_HALF_UP);
    }
    /**
     * Same computation as getEnvironmentProtectionMoney, so the two shares are always equal.
     */
    public BigDecimal getMakePrescriptionMoney(){
        return new BigDecimal(drugIncome.toString()).multiply(new BigDecimal("0.3")).setScale(2, BigDecimal.ROUND_HALF_UP);
    }
    //总drugIncome 扣除 环保费用 再扣除开方费用
    public BigDecimal getCommunicationMoney(){
        // With drugIncome 100.0 this gives 100.0 − 30.00 − 30.00 = 40.00, and with 693.25 it gives
        // 693.25 − 207.98 − 207.98 = 277.29. Each share is rounded before subtracting, so when
        // drugIncome has at most two decimal places the three parts add back to it exactly.
        // ROUND_DOWN only trims digits when drugIncome's decimal form has more places than that.
        return new BigDecimal(drugIncome.toString()).subtract(getEnvironmentProtectionMoney()).subtract(getMakePrescriptionMoney()).setScale(2,BigDecimal.ROUND_DOWN);
    }

}
