/*
 * Gson model of the income summary reply, holding counts, income totals, bank accounts and
 * withdrawal details, plus three helpers that split drugIncome into estimated fees. Two of the
 * fees are each 30% of drugIncome, rounded half up to cents, and the third is whatever remains.
 * The three therefore sum back to drugIncome when it has at most two decimals. All three helpers
 * read drugIncome and throw if it is null.
 */
package com.brivolia.doctor.refactor.income.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brivolia.doctor.refactor.core.model.BaseResponse;

import java.math.BigDecimal;
import java.util.List;

public class IncomeSummarizeResponse extends BaseResponse {

    @SerializedName("patientNum")
    @Expose
    public Float patientNum;
    @SerializedName("errorMsg")
    @Expose
    public String errorMsg;
    @SerializedName("commentNum")
    @Expose
    public Float commentNum;
    @SerializedName("guahaoNum")
    @Expose
    public Float guahaoNum;
    @SerializedName("questionNum")
    @Expose
    public Float questionNum;
    @SerializedName("luckyMoneyNum")
    @Expose
    public Float luckyMoneyNum;
    @SerializedName("luckyMoneyIncome")
    @Expose
    public Float luckyMoneyIncome;
    @SerializedName("weixinBinded")
    @Expose
    public Float weixinBinded;
    @SerializedName("availWithdraw")
    @Expose
    public Boolean availWithdraw;
    @SerializedName("invitePatientIncome")
    @Expose
    public Integer invitePatientIncome;
    @SerializedName("inviteIncome")
    @Expose
    public Float inviteIncome;
    @SerializedName("inviteNum")
    @Expose
    public Float inviteNum;
    @SerializedName("drugIncome")
    @Expose
    public Float drugIncome;
    @SerializedName("inquiryFeeNum")
    @Expose
    public Float inquiryFeeNum;
    @SerializedName("invitePatientNum")
    @Expose
    public Float invitePatientNum;
    @SerializedName("questionIncome")
    @Expose
    public Float questionIncome;
    @SerializedName("accountBalance")
    @Expose
    public Float accountBalance;
    @SerializedName("inquiryFeeIncome")
    @Expose
    public Float inquiryFeeIncome;
    /**
     * Stays null when the reply carries no bankAccounts value, so readers must check before
     * iterating; moneyRewards behaves the same way.
     */
    @SerializedName("bankAccounts")
    @Expose
    public List<BankAccount> bankAccounts = null;
    @SerializedName("totalIncome")
    @Expose
    public Float totalIncome;
    @SerializedName("prescriptionNum")
    @Expose
    public Float prescriptionNum;
    @SerializedName("moneyRewards")
    @Expose
    public List<String> moneyRewards = null;
    @SerializedName("withdrawMoney")
    @Expose
    public Float withdrawMoney;
    @SerializedName("withdrawTip")
    @Expose
    public String withdrawTip;

    /**
     * 预估环保费
     */
    public BigDecimal getEnvironmentProtectionMoney() {
        // A null drugIncome throws here. The float's decimal text is used, not its binary value.
        BigDecimal drugIncomeNum = new BigDecimal(drugIncome.toString());
        // The 0.3 factor is exact, so a share ending on a half cent rounds up: 100 × 0.3 gives 30.00.
        return drugIncomeNum.multiply(new BigDecimal("0.3")).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 预估开处方费
     */
    public BigDecimal getMakePrescriptionMoney() {
        // Same 30% share and rounding as getEnvironmentProtectionMoney, so both return equal
        // amounts for the same drugIncome.
        BigDecimal drugIncomeNum = new BigDecimal(drugIncome.toString());
        return drugIncomeNum.multiply(new BigDecimal("0.3")).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 预估药品沟通费
     */
    public BigDecimal getCommunicationMoney() {
        BigDecimal drugIncomeNum = new BigDecimal(drugIncome.toString());
        // Remainder after both 30% shares, truncated to cents. For drugIncome 0.05 each share is
        // 0.015, rounded up to 0.02, leaving 0.01. For 10.005 each share is 3.0015, rounded to
        // 3.00, and the remaining 4.005 is cut to 4.00.
        return drugIncomeNum.subtract(getEnvironmentProtectionMoney())
                .subtract(getMakePrescriptionMoney())
                .setScale(2, BigDecimal.ROUND_DOWN);
    }
}
