/*
 * Process-wide holder for the logged-in user's id and signature. There is one instance, created
 * eagerly, and both fields stay null until set. Access goes through plain getters and setters with
 * no synchronization.
 */
package com.tencent.qcloud.timchat.model;

/**
 * 当前登录用户
 */
public class UserInfo {

    private String id;

    private String userSig;

    private static UserInfo ourInstance = new UserInfo();

    public static UserInfo getInstance() {
        return ourInstance;
    }

    private UserInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }
}
