/*
 * Builds a message model by reading the type of the first element only: text, custom and file
 * types get their own class, and any other type gives null, which callers must check.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMMessage;

/**
 * 消息工厂：按第一个元素的类型生成消息
 */
public class MessageFactory {

    private MessageFactory() {
    }

    /**
     * 消息工厂方法
     *
     * @return 对应的消息，不支持的类型返回null
     */
    public static Message getMessage(TIMMessage message) {
        // Needs at least one element; later elements never affect the choice.
        switch (message.getElement(0).getType()) {
            case Text:
                return new TextMessage(message);
            case Custom:
                return new CustomMessage(message);
            case File:
                return new FileMessage(message);
            default:
                return null;
        }
    }
}
