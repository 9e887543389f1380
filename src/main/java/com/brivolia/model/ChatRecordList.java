/*
 * Wraps the chat records exchanged with one contact in a single list.
 */
package com.brivolia.model;

import java.util.ArrayList;

/**
 * 与一个联系人的聊天记录
 */
public class ChatRecordList {
    private ArrayList<ChatRecord> chatRecords;

    public ArrayList<ChatRecord> getChatRecords() {
        return chatRecords;
    }
}
