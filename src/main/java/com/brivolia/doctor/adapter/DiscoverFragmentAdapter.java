/*
 * Shows discover entries as rows of a title, a background icon taken from the item's resource id
 * and an unread marker. Rows are inflated from adapter_discover_item and recycled through a
 * ViewHolder kept in the view tag. The caller's list is kept by reference, so any change to it
 * shows after notifyDataSetChanged.
 */
package com.brivolia.doctor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.model.DiscoverFragmentItemBean;

import java.util.List;

/**
 * 发现
 */
public class DiscoverFragmentAdapter extends BaseAdapter {

    private List<DiscoverFragmentItemBean> mData;

    public DiscoverFragmentAdapter(List<DiscoverFragmentItemBean> datas){
        mData = datas;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DiscoverFragmentItemBean getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The holder lookups run only when a row view is first inflated; recycled views reuse the
     * holder from their tag.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder mHolder;

        if(view == null){
            mHolder = new ViewHolder();
            view = View.inflate(viewGroup.getContext(), R.layout.adapter_discover_item, null);
            mHolder.ivIcon = (ImageView)view.findViewById(R.id.iv_icon);
            mHolder.tvTitle = (TextView)view.findViewById(R.id.tv_title);
            mHolder.ivUnRead = (ImageView)view.findViewById(R.id.iv_unread);
            view.setTag(mHolder);
        }else{
            mHolder = (ViewHolder)view.getTag();
        }

        DiscoverFragmentItemBean item = mData.get(i);
        mHolder.tvTitle.setText(item.getTitle());
        mHolder.ivIcon.setBackgroundResource(item.getIconID());
        // Both branches set visibility because a recycled row may still show the previous item's
        // marker; GONE also drops its space from the layout.
        if(item.isHasUnRead()){
            mHolder.ivUnRead.setVisibility(View.VISIBLE);
        }else{
            mHolder.ivUnRead.setVisibility(View.GONE);
        }
        return view;
    }

    static class ViewHolder{
        ImageView ivIcon;
        TextView tvTitle;
        ImageView ivUnRead;
    }
}
