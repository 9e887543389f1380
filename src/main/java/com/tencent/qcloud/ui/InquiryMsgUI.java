/*
 * Builds the chat bubble for an inquiry from the prescription message layout, showing a title and
 * a category line. The title is set only when non-empty, so the layout's own text stays otherwise,
 * and a null category becomes a fixed default label.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;

public class InquiryMsgUI extends RelativeLayout {
    private static final String TAG = "PrescriptionMsg";
    private TextView msgTV;
    private TextView msgCategory;

    public InquiryMsgUI(Context context, String title, String category) {
        super(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_prescription_msg, this);
        msgTV = (TextView) rootView.findViewById(R.id.tv_msg);
        msgCategory = (TextView) rootView.findViewById(R.id.tv_msg_category);
        if (!TextUtils.isEmpty(title))
            msgTV.setText(title);
        // Only null is replaced; an empty category is shown as empty.
        msgCategory.setText(category == null ? "示例医院处方" : category);
    }
}
