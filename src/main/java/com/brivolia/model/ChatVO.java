/*
 * Serializable recent-chat entry with a doctor account and a last time string; only the time has a
 * getter.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 最近聊天，本地以 FinalDb 缓存
 */
public class ChatVO implements Serializable {
    private String doctorAccountNo; // 本地表按它删除该医生的旧记录
    private String lastTime;

    public String getLastTime() {
        return lastTime;
    }
}
