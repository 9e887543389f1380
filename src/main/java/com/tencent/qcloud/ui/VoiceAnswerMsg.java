/*
 * Builds the chat bubble for a voice answer: a title line and a play icon inflated from their
 * layout. Both views are handed out through getters so callers can change the text or attach
 * playback handling.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;

public class VoiceAnswerMsg extends RelativeLayout {
    private static final String TAG = "VoiceAnswerMsg";

    private TextView msgTV;

    private ImageView playIV;

    public VoiceAnswerMsg(Context context, String title) {
        super(context);
        // Inflating into this view lets the findViewById calls below search its new children.
        LayoutInflater.from(context).inflate(R.layout.view_voice_answer_msg, this);
        msgTV = (TextView) findViewById(R.id.tv_msg);
        playIV = (ImageView) findViewById(R.id.iv_play);
        if (!TextUtils.isEmpty(title))
            msgTV.setText(title);
    }

    /**
     * Callers use these returned views to update the title or attach click handling to the play
     * icon.
     */
    public TextView getMsgTV() {
        return msgTV;
    }

    public ImageView getPlayIV() {
        return playIV;
    }

    public void setMsgTV(TextView msgTV) {

    }

    public void setPlayIV(ImageView playIV) {

    }
}
