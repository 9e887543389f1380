/*
 * Feeds a ConversationView: it subscribes to MessageEvent on construction and passes every
 * broadcast message to view.updateMessage. getConversation gives the SDK's conversation list to
 * the view first, then requests each conversation's latest message asynchronously, so summaries
 * fill in as the results arrive.
 */
package com.tencent.qcloud.presentation.presenter;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.presentation.viewfeatures.ConversationView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 会话界面逻辑
 */
public class ConversationPresenter implements Observer {

    private ConversationView view;

    public ConversationPresenter(ConversationView view) {
        //注册消息监听
        MessageEvent.getInstance().addObserver(this);
        this.view = view;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof MessageEvent) {
            // data is null when onNewMessage was called with null; the view treats that as a plain
            // refresh.
            view.updateMessage((TIMMessage) data);
        }
    }

    /**
     * 获取会话列表，并取每个会话的最后一条消息
     */
    public void getConversation() {
        List<TIMConversation> list = TIMManager.getInstance().getConversationList();
        view.initView(list);
        for (TIMConversation item : list) {
            // A count of 1 asks for a single message per conversation.
            item.getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
                @Override
                public void onError(int code, String desc) {
                }

                @Override
                public void onSuccess(List<TIMMessage> timMessages) {
                    // An empty result, meaning no stored messages, leaves the view unchanged.
                    if (timMessages.size() > 0) {
                        view.updateMessage(timMessages.get(0));
                    }
                }
            });
        }
    }

    /**
     * 删除会话
     *
     * @return 是否删除成功
     */
    public boolean delConversation(TIMConversationType type, String id) {
        return TIMManager.getInstance().deleteConversation(type, id);
    }
}
