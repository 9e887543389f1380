/*
 * Adapter for a chat list whose rows each have a left and a right region; the row count comes from
 * the conversation list and the item id is just the position. getView inflates adaptor_chatlist
 * only when no recycled row is given, keeps the two regions in a ChatListHolder stored in the view
 * tag, resets their layout params on every bind, and attaches a click listener to the right
 * region. That listener forwards the row position to whatever listener was set through
 * setOnRightItemClickListener. The constructor also stores a decoded default icon in the shared
 * ImageCache under "defaultIcon" when none is cached yet.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.model.Patient;
import com.brivolia.util.ImageCache;

import java.util.HashMap;
import java.util.List;

public class ChatListAdapter extends BaseAdapter
{

    private Context context;
    private List<Object> conversationList;
    private LayoutInflater inflater;
    private Handler handler;
    HashMap<String,Patient> patientMap;//所有病人

    public ChatListAdapter(Context context, List<Object> conversationList,HashMap<String, Patient> patientMap,Handler handler)
    {
        //构造函数，搜集循环列表数据
        this.context = context;
        this.conversationList = conversationList;
        this.handler = handler;
        this.patientMap=patientMap;

        // The icon is decoded only when the key is absent, so every adapter built later reuses the
        // bitmap cached first.
        if (ImageCache.getInstance().getBitmap("defaultIcon")==null)
        {
            //缓存中找不到默认图像
            ImageCache.getInstance().save("defaultIcon",BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_man));
        }
    }


    @Override
    public int getCount()
    {
        return conversationList.size();
    }

    @Override
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ChatListHolder holder;
        // convertView is null when the list has no row to recycle; otherwise its tag already holds
        // the holder created in this branch.
        if(convertView==null)
        {
            convertView= LayoutInflater.from(context).inflate(R.layout.adaptor_chatlist,parent,false);
            holder=new ChatListHolder();
            holder.leftItem=(RelativeLayout)convertView.findViewById(R.id.item_left);
            holder.rightItem=(RelativeLayout)convertView.findViewById(R.id.item_right);
            convertView.setTag(holder);
        }
        else
        {
            holder=(ChatListHolder)convertView.getTag();
        }

        // The left region fills the row width and the right region wraps its content, both taking
        // the full row height.
        LinearLayout.LayoutParams layoutParams_left=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
        holder.leftItem.setLayoutParams(layoutParams_left);
        LinearLayout.LayoutParams layoutParams_right=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        holder.rightItem.setLayoutParams(layoutParams_right);


        // A new listener is made on every bind so it captures the current position; mListener is
        // read at click time, so a listener set after binding still receives clicks.
        holder.rightItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener!=null) mListener.onRightItemClick(view,position);
            }
        });

        return convertView;
    }



    //定义自己的右键监听事件
    private onRightItemClickListener mListener=null;
    /**
     * Replaces any earlier listener; with null, right-region clicks do nothing.
     */
    public void setOnRightItemClickListener(onRightItemClickListener listener)
    {
        mListener=listener;
    }
    public interface onRightItemClickListener
    {
        void onRightItemClick(View v,int position);
    }



    static class ChatListHolder
    {
        RelativeLayout leftItem=null;
        RelativeLayout rightItem=null;
        ImageView doctorIcon=null;
        TextView lastTimeTV=null;
        TextView lastMessageTV=null;
        TextView doctorNameTV=null;
        TextView userInfoTV=null;
        ImageView newMessageIcon=null;
        ImageView divider=null;
    }
}
