/*
 * Response holder read only through getters; a field the response lacks stays null, so callers
 * test errorCode before relying on the account, signature, expiry, chat or result fields.
 */
package com.brivolia.model;

/**
 * 接口通用返回结果，errorCode 为 "ACK" 表示成功
 */
public class Result {
    private String errorCode;
    private String message;
    private String accountNo;
    /**
     * An Integer, not a boolean, so a missing value is null and must be checked before unboxing.
     */
    private Integer bindedMobile;
    private String userSig;
    private String expireTime;
    private String identifier;
    private String handPassword;
    private String chatId;
    private String result;

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public Integer getBindedMobile() {
        return bindedMobile;
    }

    public String getUserSig() {
        return userSig;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getHandPassword() {
        return handPassword;
    }

    public String getChatId() {
        return chatId;
    }

    public String getResult() {
        return result;
    }
}
