/*
 * Model for text chat messages. It either wraps a received TIMMessage or builds an outgoing one
 * from a string. Rendering clears the recycled bubble, adds one TextView holding the joined text,
 * styles the bubble by sender and then shows the send status. The summary is also the displayed
 * text.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.activity.R;

/**
 * 文本消息数据
 */
public class TextMessage extends Message {

    public TextMessage(TIMMessage message) {
        this.message = message;
    }

    /**
     * Builds an outgoing message holding exactly one text element.
     */
    public TextMessage(String s) {
        message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(s);
        message.addElement(elem);
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        // The view holder may be recycled, so old child views and the click listener are removed
        // before new content is added.
        clearView(viewHolder);
        TextView tv = new TextView(MyApplication.getContext());
        // Text size is a fixed 14sp, white on the user's own green bubble and black on others'
        // white bubble.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(MyApplication.getContext().getResources().
                getColor(isSelf() ? R.color.white : R.color.black));
        tv.setText(getSummary());
        getBubbleView(viewHolder).setBackgroundResource(isSelf() ? R.drawable.chat_buddle_green : R.drawable.chat_buddle_white);
        // Padding is in raw pixels: 40 left and right, 20 top, 30 bottom.
        getBubbleView(viewHolder).setPadding(40, 20, 40, 30);
        getBubbleView(viewHolder).addView(tv);
        showStatus(viewHolder);
    }

    @Override
    public String getSummary() {
        StringBuilder result = new StringBuilder();
        // Joins the text of every text element in order and skips other elements, so text "a", an
        // image, then text "b" gives "ab".
        for (int i = 0; i < message.getElementCount(); ++i) {
            TIMElem elem = message.getElement(i);
            if (elem.getType() == TIMElemType.Text) {
                result.append(((TIMTextElem) elem).getText());
            }
        }
        return result.toString();
    }

    @Override
    public void save() {
    }
}
