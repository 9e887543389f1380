/*
 * One serializable balance entry with every value held as a string, the price and the resulting
 * balance included, read only through getters.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 余额明细，optType 为 add 或 minus
 */
public class BalanceDetail implements Serializable {
    private String name;
    private String optDate;
    private String optType;
    /**
     * Strings, so any arithmetic on price or balance needs the caller to parse them.
     */
    private String price;
    private String accountBalance;
    private String detailUrl;

    public String getName() {
        return name;
    }

    public String getOptDate() {
        return optDate;
    }

    public String getOptType() {
        return optType;
    }

    public String getPrice() {
        return price;
    }

    public String getAccountBalance() {
        return accountBalance;
    }

    public String getDetailUrl() {
        return detailUrl;
    }
}
