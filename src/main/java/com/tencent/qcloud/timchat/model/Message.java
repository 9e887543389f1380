/*
 * Base class for chat message models that wrap a TIMMessage; subclasses set the field and supply
 * rendering, summary and saving. Rendering goes through getBubbleView, which shows the right panel
 * for the user's own messages and the left panel otherwise, hides the other panel, and sets the
 * time header from the flag that setHasTime computes. showStatus switches the sending and error
 * indicators from the SDK send status. Call setHasTime before the bubble is fetched, because the
 * header's visibility reads that flag.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 消息数据基类
 */
public abstract class Message {

    protected final String TAG = "Message";

    /**
     * Package-private so that subclass constructors in this package can set it directly; every
     * method here dereferences it.
     */
    TIMMessage message;

    private boolean hasTime;

    public TIMMessage getMessage() {
        return message;
    }

    /**
     * 显示消息
     *
     * @param viewHolder 界面样式
     * @param context    显示消息的上下文
     */
    public abstract void showMessage(ChatAdapter.ViewHolder viewHolder, Context context);

    /**
     * 获取显示气泡，自己的消息在右边，对方的在左边
     */
    public RelativeLayout getBubbleView(ChatAdapter.ViewHolder viewHolder) {
        // Header visibility comes from the flag that setHasTime computed earlier; before the first
        // call it is false, so the header stays hidden.
        viewHolder.systemMessage.setVisibility(hasTime ? View.VISIBLE : View.GONE);
        // The SDK timestamp is in seconds, and Date takes milliseconds, hence the factor of 1000;
        // the text is set even when the header is hidden.
        viewHolder.systemMessage.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                .format(new Date(message.timestamp() * 1000)));
        if (message.isSelf()) {
            viewHolder.leftPanel.setVisibility(View.GONE);
            viewHolder.rightPanel.setVisibility(View.VISIBLE);
            return viewHolder.rightMessage;
        } else {
            viewHolder.leftPanel.setVisibility(View.VISIBLE);
            viewHolder.rightPanel.setVisibility(View.GONE);
            return viewHolder.leftMessage;
        }
    }

    /**
     * 显示消息状态：发送中、发送失败
     */
    public void showStatus(ChatAdapter.ViewHolder viewHolder) {
        // Any other status value matches no case and leaves both indicators as they were.
        switch (message.status()) {
            case Sending:
                viewHolder.error.setVisibility(View.GONE);
                viewHolder.sending.setVisibility(View.VISIBLE);
                break;
            case SendSucc:
                viewHolder.error.setVisibility(View.GONE);
                viewHolder.sending.setVisibility(View.GONE);
                break;
            case SendFail:
                viewHolder.error.setVisibility(View.VISIBLE);
                viewHolder.sending.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 判断是否是自己发的
     */
    public boolean isSelf() {
        return message.isSelf();
    }

    /**
     * 清除气泡原有数据
     */
    public void clearView(ChatAdapter.ViewHolder viewHolder) {
        // getBubbleView runs twice here; each call sets the same panel and header state again, so
        // both calls return the same bubble.
        getBubbleView(viewHolder).removeAllViews();
        getBubbleView(viewHolder).setOnClickListener(null);
    }

    /**
     * 与上一条消息相隔五分钟以上时显示时间
     *
     * @param previous 上一条消息，没有时为null
     */
    public void setHasTime(TIMMessage previous) {
        // A gap of 400 seconds gives 400 > 300, so the header shows; a gap of exactly 300 keeps it
        // hidden; a null previous message always shows it.
        hasTime = previous == null || message.timestamp() - previous.timestamp() > 300;
    }

    /**
     * 获取消息摘要
     */
    public abstract String getSummary();

    /**
     * 保存消息或消息文件
     */
    public abstract void save();
}
