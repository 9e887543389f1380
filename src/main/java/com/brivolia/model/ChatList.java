/*
 * Carries an error code with the list of recent chat entries returned with it.
 */
package com.brivolia.model;

import java.util.ArrayList;

/**
 * 最近聊天列表
 */
public class ChatList {
    private String errorCode;
    private ArrayList<ChatVO> chats;

    public String getErrorCode() {
        return errorCode;
    }

    public ArrayList<ChatVO> getChats() {
        return chats;
    }
}
