/*
 * Lazily created singleton that registers itself as the IM SDK's message listener and forwards
 * each received message to its java.util.Observable observers. onNewMessage lets app code push a
 * message, or null, through the same channel. clear() unregisters and drops the instance, so the
 * next getInstance() builds and registers a new one.
 */
package com.tencent.qcloud.presentation.event;

import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;

import java.util.List;
import java.util.Observable;

/**
 * 消息通知事件，上层界面可以订阅此事件
 */
public class MessageEvent extends Observable implements TIMMessageListener {

    /**
     * volatile lets the double-checked lock in getInstance publish only a fully constructed
     * instance.
     */
    private volatile static MessageEvent instance;

    private MessageEvent() {
        //注册消息监听器
        TIMManager.getInstance().addMessageListener(this);
    }

    public static MessageEvent getInstance() {
        if (instance == null) {
            synchronized (MessageEvent.class) {
                if (instance == null) {
                    instance = new MessageEvent();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        for (TIMMessage item : list) {
            // Needed before every notify: notifyObservers does nothing unless the changed flag is
            // set, and it resets the flag afterward.
            setChanged();
            notifyObservers(item);
        }
        return false;
    }

    /**
     * 主动通知新消息（如自己发出的消息），message为null时只刷新
     */
    public void onNewMessage(TIMMessage message) {
        setChanged();
        notifyObservers(message);
    }

    /**
     * 清理消息监听（登出时）
     */
    public void clear() {
        synchronized (MessageEvent.class) {
            if (instance != null) {
                TIMManager.getInstance().removeMessageListener(instance);
                instance.deleteObservers();
                instance = null;
            }
        }
    }
}
