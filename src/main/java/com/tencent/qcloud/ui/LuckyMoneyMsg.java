/*
 * Builds the chat bubble for a lucky-money message from its own layout, setting the title only
 * when it is non-empty so the layout's own text stays otherwise.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;

public class LuckyMoneyMsg extends RelativeLayout {
    private static final String TAG = "LuckyMoneyMsg";
    private TextView msgTV;

    public LuckyMoneyMsg(Context context, String title) {
        super(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_luckymoney_msg, this);
        msgTV = (TextView) rootView.findViewById(R.id.tv_msg);
        if (!TextUtils.isEmpty(title))
            msgTV.setText(title);
    }
}
