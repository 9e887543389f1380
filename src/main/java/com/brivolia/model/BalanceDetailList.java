/*
 * One page of balance entries, with the error code and paging totals that come with it.
 */
package com.brivolia.model;

import java.util.ArrayList;

/**
 * 余额明细分页列表
 */
public class BalanceDetailList {
    private String errorCode;
    private int totalCount;
    private int totalPages;
    /**
     * Not initialised here, so it is null until assigned; the totals are primitives and read 0.
     */
    private ArrayList<BalanceDetail> balanceLogs;

    public String getErrorCode() {
        return errorCode;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public ArrayList<BalanceDetail> getBalanceLogs() {
        return balanceLogs;
    }
}
