/*
 * Turns a one-to-one or group TIMConversation into a list entry. The peer id is both the identify
 * value and the display name. A Message model set from outside supplies the summary and time, and
 * the SDK conversation supplies the unread count. The avatar comes from the local patient table
 * matched on the peer id, and opening the entry starts the chat screen with an implicit intent
 * that carries that id.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.Intent;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.Patient;

import java.util.List;

/**
 * 好友或群聊的会话
 */
public class NomalConversation extends Conversation {

    private TIMConversation conversation;

    //最后一条消息
    private Message lastMessage;

    public NomalConversation(TIMConversation conversation) {
        this.conversation = conversation;
        // type and identify are Conversation fields, copied once here from the SDK conversation.
        type = conversation.getType();
        identify = conversation.getPeer();
    }

    public TIMConversationType getType() {
        return conversation.getType();
    }

    /**
     * 对方的头像：本地保存的患者头像，没有时为null
     */
    public String getAvatarUrl() {
        // Single quotes in the peer id are doubled before it goes into the SQL literal, so O'Neil
        // becomes 'O''Neil'.
        List<Patient> patients = MotherFuckerSqlTools.getDB().findAllByWhere(Patient.class,
                "accountNo='" + identify.replace("'", "''") + "'");
        // When several patients match, the picture of the first row is used.
        return patients == null || patients.isEmpty() ? null : patients.get(0).getPic();
    }

    /**
     * 打开聊天界面
     */
    @Override
    public void navToDetail(Context context) {
        Intent intent = new Intent();
        // The activity is found by action string, not by class, and gets the peer id as the userId
        // extra.
        intent.setAction("com.brivolia.doctor.activity.chat");
        intent.putExtra("userId", identify);
        context.startActivity(intent);
    }

    @Override
    public String getLastMessageSummary() {
        return lastMessage == null ? "" : lastMessage.getSummary();
    }

    @Override
    public long getLastMessageTime() {
        // The SDK timestamp is in seconds and is passed on unconverted; with no last message it is
        // 0.
        return lastMessage == null ? 0 : lastMessage.getMessage().timestamp();
    }

    @Override
    public long getUnreadNum() {
        // Without an SDK conversation the unread count is 0.
        return conversation == null ? 0 : conversation.getUnreadMessageNum();
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public String getName() {
        return identify;
    }
}
