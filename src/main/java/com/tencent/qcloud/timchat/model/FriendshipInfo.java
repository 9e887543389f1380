/*
 * Lazily created singleton with no state besides the instance; clear() drops it under the same
 * class lock that getInstance() holds, so the next call builds a new one.
 */
package com.tencent.qcloud.timchat.model;

/**
 * 好友关系链数据（当前登录用户的），登出时清除
 */
public class FriendshipInfo {

    private static FriendshipInfo instance;

    private FriendshipInfo() {
    }

    public synchronized static FriendshipInfo getInstance() {
        if (instance == null) {
            instance = new FriendshipInfo();
        }
        return instance;
    }

    /**
     * 清除数据（登出时）
     */
    public void clear() {
        synchronized (FriendshipInfo.class) {
            instance = null;
        }
    }
}
