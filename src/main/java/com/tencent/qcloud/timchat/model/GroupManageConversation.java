/*
 * Shows one pending group-join request as a conversation entry. The request's add time is the
 * last-message time, a sentence built from its sender and group id is the summary, and the name is
 * a fixed title. The unread count is only what a caller last set, and opening the entry does
 * nothing.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;

import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;

/**
 * 群管理消息（入群申请）的会话
 */
public class GroupManageConversation extends Conversation {

    private TIMGroupPendencyItem lastMessage;

    private long unreadCount;

    public GroupManageConversation(TIMGroupPendencyItem message) {
        lastMessage = message;
    }

    public void setLastMessage(TIMGroupPendencyItem message) {
        lastMessage = message;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public long getLastMessageTime() {
        // With no request item set, the time falls back to 0.
        return lastMessage == null ? 0 : lastMessage.getAddTime();
    }

    @Override
    public long getUnreadNum() {
        return unreadCount;
    }

    /**
     * 本应用没有群管理界面
     */
    @Override
    public void navToDetail(Context context) {
    }

    @Override
    public String getLastMessageSummary() {
        // Gives the empty string, not null, when no request item is set.
        return lastMessage == null ? "" : lastMessage.getFromUser() + "申请加入" + lastMessage.getGroupId();
    }

    @Override
    public String getName() {
        return "群管理";
    }
}
