/*
 * Wraps an IM message whose first element is a custom element and renders it into a chat bubble.
 * The element's data bytes are parsed as JSON to class the message as a typing indicator, an
 * end-of-typing (INVALID) notice or a VALID message. Its ext bytes, kept as a UTF-8 string, decide
 * at display time between a plain text bubble and a prescription, inquiry, lucky-money or paid
 * voice-answer card. A click on the voice card either stops the shared MediaUtil player or plays
 * the clip from a local audio file, downloading it first when it is missing. Playback progress
 * reaches the card through a Handler that posts code 1 (playing), 2 (stopped) or 3 (loading).
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.MediaUtil;
import com.tencent.qcloud.ui.InquiryMsgUI;
import com.tencent.qcloud.ui.LuckyMoneyMsg;
import com.tencent.qcloud.ui.PrescriptionMsg;
import com.tencent.qcloud.ui.VoiceAnswerMsg;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.activity.PrescribeHistoryDetailActivity;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.activity.WebViewActivity;
import com.brivolia.doctor.data.SPData;
import com.brivolia.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom-element message; parse sets the type for incoming messages, and showMessage reads the
 * card fields from the ext string.
 */
public class CustomMessage extends Message {
    private String TAG = getClass().getSimpleName();

    public enum Type {
        TYPING,
        INVALID,    // 非法类型
        VALID,
    }

    /**
     * Value of the userAction JSON field that marks a typing-status message; the outgoing
     * constructor writes it and parse compares against it.
     */
    private final int TYPE_TYPING = 14;

    private Type type;
    /**
     * Holds actionParam of a parsed typing message, and stays null for every other message.
     */
    private String data;
    private String desc;

    private MediaPlayer mediaPlayer;

    private Context context;

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    private boolean playing = false;

    /**
     * Card built by the latest paidAnswer render; the playback callbacks update this view and do
     * nothing while it is null.
     */
    private VoiceAnswerMsg voiceAnswerMsg = null;

    /**
     * The element's ext bytes decoded as UTF-8; showMessage reads pushType and the card fields
     * from it, and it stays null if decoding throws.
     */
    private String extData;
    /**
     * Handler that turns posted codes 1, 2 and 3 into UI updates on the voice card.
     */
    private MyHandler handler;


    /**
     * Casts element 0 to TIMCustomElem, so a message whose first element is of another type throws
     * ClassCastException.
     */
    public CustomMessage(TIMMessage message) {
        this.message = message;

        handler = new MyHandler(this);

        TIMCustomElem elem = (TIMCustomElem) message.getElement(0);
        try {
            extData = new String(elem.getExt(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        parse(elem.getData());
    }

    /**
     * Builds an outgoing message. Only TYPING produces a payload,
     * {"userAction":14,"actionParam":"EIMAMSG_InputStatus_Ing"}; any other type leaves the element
     * with zero data bytes.
     */
    public CustomMessage(Type type) {
        message = new TIMMessage();
        handler = new MyHandler(this);
        String data = "";
        JSONObject json = new JSONObject();
        try {
            switch (type) {
                case TYPING:
                    json.put("userAction", TYPE_TYPING);
                    json.put("actionParam", "EIMAMSG_InputStatus_Ing");
                    data = json.toString();
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "generate json error");
        }
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(data.getBytes());
        message.addElement(elem);
    }


    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Defaults to VALID, so null or empty data, and any JSON whose action is not 14, stays VALID.
     * For example, {"userAction":14,"actionParam":"EIMAMSG_InputStatus_End"} first becomes TYPING
     * and then INVALID, while the same payload with "EIMAMSG_InputStatus_Ing" stays TYPING.
     * Malformed JSON or a missing userAction is only logged and keeps VALID.
     */
    private void parse(byte[] data) {
        type = Type.VALID;
        if (data == null || data.length <= 0) return;
        try {
            String customData = new String(data, "UTF-8");
            Log.e(TAG, customData);
            JSONObject jsonObject = new JSONObject(customData);
            int action = jsonObject.getInt("userAction");
            if (action == TYPE_TYPING) {
                type = Type.TYPING;
                this.data = jsonObject.getString("actionParam");
                if (this.data.equals("EIMAMSG_InputStatus_End")) {
                    type = Type.INVALID;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "parse json error");
        } catch (JSONException e) {
            Log.e(TAG, "parse json error");
        }
    }


    /**
     * 显示消息
     *
     * @param viewHolder 界面样式
     * @param context    显示消息的上下文
     */
    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        // clearView runs first so a recycled ViewHolder drops views from an earlier message; the
        // context is kept for the playback callbacks.
        clearView(viewHolder);
        this.context = context;

        String pushType = "";
        String patientPrescriptionId = "";
        String voiceUrl = "";
        String price = "";

        JSONObject jsonObject = null;
        // pushType is required, because getString throws when it is absent; the other fields are
        // then skipped and the message falls back to the plain text bubble.
        if (extData != null && extData.length() > 0) {
            try {
                jsonObject = new JSONObject(extData);
                if (jsonObject != null) {
                    pushType = jsonObject.getString("pushType");
                    if (jsonObject.has("patientPrescriptionId")) {
                        patientPrescriptionId = jsonObject.getString("patientPrescriptionId");
                    }

                    if (jsonObject.has("voiceUrl")) {
                        voiceUrl = jsonObject.getString("voiceUrl");
                    }

                    if (jsonObject.has("price")) {
                        price = jsonObject.getString("price");

                        try {
                            // Truncates the price to a whole number, so "12.8" becomes "12"; a
                            // value that is not a number is kept as sent.
                            price = "" + Double.valueOf(price).intValue();
                        } catch (NumberFormatException n) {

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With no pushType, the desc of the custom elements is shown as text in a green (own) or
        // white bubble.
        if (TextUtils.isEmpty(pushType)) {
            //自定义消息
            TextView customText = new TextView(MyApplication.getContext());
            customText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            customText.setLineSpacing(5.0f, 1.0f);
            customText.setTextColor(MyApplication.getContext().getResources().
                    getColor(isSelf() ? R.color.white : R.color.black));
            List<TIMElem> elems = new ArrayList<>();
            boolean hasCustomElem = false;
            for (int i = 0; i < message.getElementCount(); ++i) {
                elems.add(message.getElement(i));
                if (message.getElement(i).getType() == TIMElemType.Custom) {
                    //检查消息里面是否包含自定义消息
                    hasCustomElem = true;
                }
            }
            SpannableStringBuilder text = getString(elems, context);
            if (!hasCustomElem) {
                //消息中没有自定义消息时，在文字前补一个空格
                text.insert(0, " ");
            }
            String str = text.toString();
            customText.setText(str);

            if (message.isSelf()) {
                viewHolder.rightMessage.setBackgroundResource(R.drawable.chat_buddle_green);
                // Text longer than 16 characters gets extra padding; shorter text keeps whatever
                // padding the bubble already has.
                if (str.length() > 16) {
                    viewHolder.rightMessage.setPadding(40, 20, 40, 30);
                }
            } else {
                viewHolder.leftMessage.setBackgroundResource(R.drawable.chat_buddle_white);
                if (str.length() > 16) {
                    viewHolder.leftMessage.setPadding(40, 20, 40, 30);
                }
            }
            getBubbleView(viewHolder).addView(customText);
        } else {

            if (message.isSelf()) {
                // Card views draw their own background, so the bubble's background and padding are
                // removed.
                viewHolder.rightMessage.setBackground(null);
                viewHolder.rightMessage.setPadding(0, 0, 0, 0);
            } else {
                viewHolder.leftMessage.setBackground(null);
                viewHolder.leftMessage.setPadding(0, 0, 0, 0);
            }


            if (pushType.equals("prescription")) {
                String title = "";
                try {
                    // If drugTypeName is missing, the title stays empty.
                    title = String.format("已发送一张%s处方", jsonObject.getString("drugTypeName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PrescriptionMsg prescriptionMsg = new PrescriptionMsg(MyApplication.getContext(), title);
                final String id = patientPrescriptionId;
                // Without a prescription id the card is still shown, but clicking it does nothing.
                if (!TextUtils.isEmpty(patientPrescriptionId)) {
                    prescriptionMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoPrescriptionDetail(context, id);
                        }
                    });
                }
                getBubbleView(viewHolder).addView(prescriptionMsg);
            } else if (pushType.equals("inquiry")) {
                String tips = "";
                String title = "";
                String url = "";
                try {
                    tips = jsonObject.getString("tips");
                    title = jsonObject.getString("title");
                    // A missing field makes getString throw, so the fields after it stay empty;
                    // with an empty inquiryUrl the card ignores clicks.
                    url = jsonObject.getString("inquiryUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                InquiryMsgUI inquiryMsgUI = new InquiryMsgUI(MyApplication.getContext(), title, tips);
                final String finalUrl = url;
                inquiryMsgUI.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        if (!TextUtils.isEmpty(finalUrl)) {
                            // The account number is joined with '&', which adds it as one more
                            // query parameter after those already in inquiryUrl.
                            gotoWebView(context, finalUrl + "&doctorAccountNo=" + SPData.getAccountNo(context));
                        }

                    }
                });
                getBubbleView(viewHolder).addView(inquiryMsgUI);
            } else if (pushType.equals("luckyMoney")) {
                //红包
                LuckyMoneyMsg luckyMoneyMsg = new LuckyMoneyMsg(MyApplication.getContext(), "");
                getBubbleView(viewHolder).addView(luckyMoneyMsg);
            } else if (pushType.equals("paidAnswer")) {
                //语音抢答
                String title = "患者付费后方可收听  " + price + "元";

                voiceAnswerMsg = new VoiceAnswerMsg(MyApplication.getContext(), title);
                if (!TextUtils.isEmpty(voiceUrl)) {
                    final String finalVoiceUrl = voiceUrl;
                    voiceAnswerMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoPlayVoiceAnswer(context, finalVoiceUrl);
                        }
                    });
                }
                getBubbleView(viewHolder).addView(voiceAnswerMsg);

            }
        }
        // Every branch ends here, so the send status is shown for text and card messages alike.
        showStatus(viewHolder);
    }

    /**
     * Acts as a toggle on the shared MediaUtil player. If any clip is playing, the card is set to
     * stopped and playback ends; otherwise the relative voiceUrl is joined to the fixed host and
     * played.
     */
    private void gotoPlayVoiceAnswer(Context context, String voiceUrl) {
        if (TextUtils.isEmpty(voiceUrl)) return;
        if (MediaUtil.getInstance().getPlayer().isPlaying()) {
            // sendEmptyMessage only posts the message, so the stopped-state UI update runs after
            // stop() on the handler's thread.
            handler.sendEmptyMessage(2);
            MediaUtil.getInstance().stop();
        } else {
            playVoice("https://m.clinic.example" + voiceUrl, context);
        }

    }

    private void playVoice(String urlStr, Context context) {
        // The cache file name is the last path segment of the URL, kept in FileUtil's audio
        // directory; for example, …/voice/a1.mp3 maps to <audio dir>/a1.mp3, so URLs with the same
        // last segment share one cached file.
        String voiceFileName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
        String filePathStr = FileUtil.getFileDirPathByType("audio") + "/" + voiceFileName;

        File file = new File(filePathStr);
        if (file.exists()) {
            //文件存在 直接播放
            play(filePathStr);
        } else {
            //文件不存在 先下载再播放
            handler.sendEmptyMessage(3);
            downloadFile(urlStr, filePathStr);
        }
    }

    /**
     * Starts playback, registers an onStop listener that posts code 2 when playback ends, then
     * posts code 1 to show the playing state. A missing file only logs the stack trace.
     */
    private void play(String filePathStr) {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(filePathStr);
            MediaUtil.getInstance().play(inputStream);
            MediaUtil.getInstance().setEventListener(new MediaUtil.EventListener() {
                @Override
                public void onStop() {
                    handler.sendEmptyMessage(2);
                }
            });
            handler.sendEmptyMessage(1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void downloadFile(String urlStr, final String filePathStr) {
        FinalHttp fh = new FinalHttp();
        // Downloads with FinalHttp into filePathStr and plays the file on success; on failure
        // nothing is posted, so the card keeps its loading text.
        fh.download(urlStr, filePathStr, new AjaxCallBack<File>() {
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }

            @Override
            public void onSuccess(File file) {
                play(filePathStr);
                super.onSuccess(file);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    /**
     * Opens WebViewActivity with the page URL and sharing turned off.
     */
    private void gotoWebView(Context context, String url) {
        Intent intent = new Intent(this.context, WebViewActivity.class);
        intent.putExtra("pageUrl", url);
        intent.putExtra("needShare", false);
        context.startActivity(intent);
    }


    /**
     * Handler code 1 switches the card to the playing label and the stop icon, or shows a toast
     * when the card has no text view.
     */
    private void clickPlay() {
        if (voiceAnswerMsg != null) {
            playing = true;
            if (voiceAnswerMsg.getMsgTV() != null) {
                voiceAnswerMsg.getMsgTV().setText("播放中");
                voiceAnswerMsg.getPlayIV().setImageDrawable(context.getResources().getDrawable(R.drawable.icon_tingzhi));
            } else {
                Toast.makeText(context, "播放中", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Handler code 2 switches the card to the replay label and the play icon, or shows a toast
     * when the card has no text view.
     */
    private void clickStop() {
        if (voiceAnswerMsg != null) {
            playing = false;
            if (voiceAnswerMsg.getMsgTV() != null) {
                voiceAnswerMsg.getMsgTV().setText("点击重新播放");
                voiceAnswerMsg.getPlayIV().setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bofang_touming));
            } else {
                Toast.makeText(context, "点击重新播放", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Handler code 3 switches the card's text to the loading message.
     */
    private void downloading() {
        if (voiceAnswerMsg != null) {
            voiceAnswerMsg.getMsgTV().setText("正在加载语音文件");
        }

    }


    /**
     * Holds the message only weakly, so a pending Handler message does not keep it reachable;
     * codes other than 1, 2 and 3 are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<CustomMessage> mCustomMessage;

        MyHandler(CustomMessage customMessage) {
            mCustomMessage = new WeakReference<CustomMessage>(customMessage);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            CustomMessage customMessage = mCustomMessage.get();
            switch (msg.what) {
                case 1:
                    customMessage.clickPlay();
                    break;
                case 2:
                    customMessage.clickStop();
                    break;
                case 3:
                    customMessage.downloading();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Opens the prescription history detail screen for this id; an empty id does nothing.
     */
    private void gotoPrescriptionDetail(Context context, String patientPrescriptionId) {
        if (TextUtils.isEmpty(patientPrescriptionId)) return;
        Intent intent = new Intent(context, PrescribeHistoryDetailActivity.class);
        intent.putExtra("prescriptionId", patientPrescriptionId);
        context.startActivity(intent);
    }

    /**
     * 获取消息摘要
     *
     * @return 摘要内容
     */
    @Override
    public String getSummary() {
        // Joins the desc of every custom element; a null desc adds nothing, and elements of other
        // types are skipped.
        StringBuilder cs = new StringBuilder();
        for (int i = 0; i < message.getElementCount(); ++i) {
            TIMElem elem = message.getElement(i);
            switch (elem.getType()) {
                case Custom:
                    TIMCustomElem custom = (TIMCustomElem) elem;
                    cs.append(custom.getDesc() != null ? custom.getDesc() : "");
                    break;
            }
        }
        return cs.toString();
    }

    /**
     * 获取显示内容
     *
     * @param elems 消息元素
     * @return 内容
     */
    public static SpannableStringBuilder getString(List<TIMElem> elems, Context context) {
        // Appends the desc of each custom element in order; elements of other types add nothing.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int i = 0; i < elems.size(); ++i) {
            TIMElem elem = elems.get(i);
            switch (elem.getType()) {
                case Custom:
                    TIMCustomElem customElem = (TIMCustomElem) elem;
                    ssb.append(customElem.getDesc());
                    break;

            }
        }
        return ssb;
    }

    /**
     * 保存消息
     */
    @Override
    public void save() {
    }
}
