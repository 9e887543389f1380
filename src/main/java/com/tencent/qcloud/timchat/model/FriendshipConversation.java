/*
 * Conversation entry for friend requests: it holds the latest request and an unread count set from
 * outside, sorts by the request's add time and shows a fixed name.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;

import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;

/**
 * 好友关系链消息（好友申请）的会话
 */
public class FriendshipConversation extends Conversation {

    private TIMFriendFutureItem lastMessage;

    private long unreadCount;

    public FriendshipConversation(TIMFriendFutureItem message) {
        lastMessage = message;
    }

    public void setLastMessage(TIMFriendFutureItem message) {
        lastMessage = message;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public long getLastMessageTime() {
        // Without a request the time is 0, so this entry sorts after every entry with a later
        // time.
        return lastMessage == null ? 0 : lastMessage.getAddTime();
    }

    @Override
    public long getUnreadNum() {
        return unreadCount;
    }

    /**
     * 本应用没有好友申请界面
     */
    @Override
    public void navToDetail(Context context) {
    }

    @Override
    public String getLastMessageSummary() {
        // The requester's identifier followed by fixed request text; empty when there is no
        // request.
        return lastMessage == null ? "" : lastMessage.getIdentifier() + "请求添加好友";
    }

    @Override
    public String getName() {
        return "新朋友";
    }
}
