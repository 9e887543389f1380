/*
 * Builds conversation-list rows. The name and avatar come from the local patient matched by
 * conversation id, falling back to the conversation's own name and a default icon. Each row also
 * shows the last-message summary, its time and an unread badge, with sub-views cached in a
 * ViewHolder kept in the row's tag.
 */
package com.tencent.qcloud.timchat.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tencent.qcloud.timchat.model.Conversation;
import com.brivolia.doctor.activity.R;
import com.brivolia.model.Patient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 会话列表adapter，名称和头像取自本地患者
 */
public class ConversationAdapter extends ArrayAdapter<Conversation> {

    private int resourceId;
    /**
     * Keyed by conversation identify and must not be null, since getView calls get on it; a
     * missing entry means the fallback name and avatar.
     */
    private Map<String, Patient> patientMap;

    public ConversationAdapter(Context context, int resource, List<Conversation> objects, Map<String, Patient> patientMap) {
        super(context, resource, objects);
        resourceId = resource;
        this.patientMap = patientMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
            viewHolder.tvName = (TextView) view.findViewById(R.id.name);
            viewHolder.lastMessage = (TextView) view.findViewById(R.id.last_message);
            viewHolder.time = (TextView) view.findViewById(R.id.message_time);
            viewHolder.unread = (TextView) view.findViewById(R.id.unread_num);
            view.setTag(viewHolder);
        }
        final Conversation data = getItem(position);
        Patient patient = patientMap.get(data.getIdentify());
        // An empty full name is treated like a missing patient and falls back to data.getName().
        viewHolder.tvName.setText(patient != null && !TextUtils.isEmpty(patient.getFullName()) ? patient.getFullName() : data.getName());
        if (patient != null && !TextUtils.isEmpty(patient.getPic())) {
            Glide.with(getContext()).load(patient.getPic()).into(viewHolder.avatar);
        } else {
            // Set explicitly because a recycled row may still show an earlier patient's picture.
            viewHolder.avatar.setImageResource(R.drawable.icon_man);
        }
        viewHolder.lastMessage.setText(data.getLastMessageSummary());
        long time = data.getLastMessageTime();
        // Times are in seconds and multiplied by 1000 for Date; 0 means no message and shows an
        // empty string.
        viewHolder.time.setText(time == 0 ? "" : new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time * 1000)));
        long unRead = data.getUnreadNum();
        // INVISIBLE rather than GONE keeps the badge's space in the layout whether or not there
        // are unread messages.
        if (unRead <= 0) {
            viewHolder.unread.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.unread.setVisibility(View.VISIBLE);
            // Large counts are capped: 150 shows "99+", while 99 shows "99".
            viewHolder.unread.setText(unRead > 99 ? "99+" : String.valueOf(unRead));
        }
        return view;
    }

    public class ViewHolder {
        public ImageView avatar;
        public TextView tvName;
        public TextView lastMessage;
        public TextView time;
        public TextView unread;
    }
}
