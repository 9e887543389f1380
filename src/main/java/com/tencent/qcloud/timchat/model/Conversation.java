/*
 * Base type for one conversation-list entry: subclasses supply the time, unread count, summary,
 * name and navigation, while this class fixes identity and order. Two entries are equal when both
 * identify and type match, hashCode uses the same fields, and sorting puts the newest last-message
 * time first.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;

import com.tencent.imsdk.TIMConversationType;

/**
 * 会话数据
 */
public abstract class Conversation implements Comparable<Conversation> {

    //会话对象id
    protected String identify;

    //会话类型
    protected TIMConversationType type;

    /**
     * 获取最后一条消息的时间, 秒
     */
    public abstract long getLastMessageTime();

    /**
     * 获取未读消息数量
     */
    public abstract long getUnreadNum();

    /**
     * 跳转到聊天界面或会话详情
     */
    public abstract void navToDetail(Context context);

    /**
     * 获取最后一条消息摘要
     */
    public abstract String getLastMessageSummary();

    /**
     * 获取名称
     */
    public abstract String getName();

    public String getIdentify() {
        return identify;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Conversation that = (Conversation) o;
        if (identify != null ? !identify.equals(that.identify) : that.identify != null) return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        int result = identify != null ? identify.hashCode() : 0;
        return 31 * result + (type != null ? type.hashCode() : 0);
    }

    /**
     * 最近的会话排在前面
     */
    @Override
    public int compareTo(Conversation another) {
        // Only the sign of the gap is returned: this at 100 and another at 200 gives a gap of 100,
        // so 1, which sorts this after another.
        long timeGap = another.getLastMessageTime() - getLastMessageTime();
        return timeGap > 0 ? 1 : timeGap < 0 ? -1 : 0;
    }
}
