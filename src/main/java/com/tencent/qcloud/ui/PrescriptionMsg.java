/*
 * Builds the chat bubble for a prescription from a layout holding a message line and a category
 * line. The one-argument constructor passes a null category, so that bubble shows a fixed default
 * label, and an empty title leaves the layout's own text in place.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;

public class PrescriptionMsg extends RelativeLayout {
    private static final String TAG = "PrescriptionMsg";
    private TextView msgTV;
    private TextView msgCategory;

    public PrescriptionMsg(Context context, String title) {
        // Delegates with a null category, which the other constructor swaps for the default label.
        this(context, title, null);
    }

    public PrescriptionMsg(Context context, String title, String category) {
        super(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_prescription_msg, this);
        msgTV = (TextView) rootView.findViewById(R.id.tv_msg);
        msgCategory = (TextView) rootView.findViewById(R.id.tv_msg_category);
        if (!TextUtils.isEmpty(title))
            msgTV.setText(title);
        msgCategory.setText(category == null ? "示例医院" : category);
    }
}
