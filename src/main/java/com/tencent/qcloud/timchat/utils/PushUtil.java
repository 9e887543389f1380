/*
 * Shows a status-bar notification for each incoming message that the SDK MessageEvent reports. The
 * single instance subscribes to the event when the class is first used. Every notification reuses
 * one id, so the newest replaces the last, and its title counts the messages since the last reset.
 * reset sets the counter to zero and removes the notification.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.activity.R;

import java.util.Observable;
import java.util.Observer;

/**
 * 新消息的通知栏提醒，回到会话列表时清除
 */
public class PushUtil implements Observer {

    /**
     * A fixed id makes each new notification replace the previous one.
     */
    private static final int pushId = 1;
    private static final String channelId = "im_message";

    /**
     * Creating the instance registers the observer, so no notifications arrive until getInstance
     * has been called once.
     */
    private static PushUtil instance = new PushUtil();

    /**
     * Counts notifications shown since the last reset; it is only touched from these methods.
     */
    private int pushNum = 0;

    private PushUtil() {
        MessageEvent.getInstance().addObserver(this);
    }

    public static PushUtil getInstance() {
        return instance;
    }

    private void pushNotify(TIMMessage msg) {
        //自己发的消息不提醒
        if (msg == null || msg.isSelf()) return;
        Message message = MessageFactory.getMessage(msg);
        // Message types the factory does not support are skipped without being counted.
        if (message == null) return;
        Context context = MyApplication.getContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on; creating one that already exists again is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, "消息", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The counter goes up before the title is built, so the first message reads "收到新消息" and
        // the third reads "收到3条新消息".
        pushNum++;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(pushNum > 1 ? "收到" + pushNum + "条新消息" : "收到新消息")
                .setContentText(message.getSummary())
                .setSmallIcon(R.drawable.brivolia_logo)
                .setAutoCancel(true);
        mNotificationManager.notify(pushId, mBuilder.build());
    }

    /**
     * 清除通知和计数
     */
    public void reset() {
        // Sets the counter to zero and removes the shared notification.
        pushNum = 0;
        NotificationManager notificationManager = (NotificationManager) MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(pushId);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Handles only TIMMessage data from MessageEvent; any other update is ignored.
        if (observable instanceof MessageEvent && data instanceof TIMMessage) {
            pushNotify((TIMMessage) data);
        }
    }
}
