/*
 * Shows advice options in a grid, each cell a title on a background whose style reflects
 * selection. An option counts as selected when getSelected() returns any non-empty string: it gets
 * a green background with white text, and an empty string gives a bordered background with color
 * c7. The list is kept by reference, so marking options selected and calling notifyDataSetChanged
 * redraws the cells.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.model.AdviceVO;

import java.util.List;

public class DoctorAdviceGridAdapter extends BaseAdapter {
    private List<AdviceVO> mData;
    /**
     * Used only to resolve text colors from resources.
     */
    private Context context;

    public DoctorAdviceGridAdapter(Context context,List<AdviceVO> datas){
        mData = datas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public AdviceVO getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Recycled cells reuse the holder from their tag, so the view lookups happen once per cell
     * view.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder mHolder;
        if(view == null){
            mHolder = new ViewHolder();
            view = View.inflate(viewGroup.getContext(), R.layout.adapter_advice_grid_item, null);
            mHolder.rlAdvice = (RelativeLayout)view.findViewById(R.id.rl_advice_bg);
            mHolder.tvAdvice = (TextView)view.findViewById(R.id.tv_advice);
            view.setTag(mHolder);
        }else{
            mHolder = (ViewHolder)view.getTag();
        }

        AdviceVO advice = mData.get(i);
        mHolder.tvAdvice.setText(advice.getTitle());
        // Only the empty string means unselected; any other value such as "1" draws the cell as
        // selected, and both branches reset the background and color for recycled cells.
        if(advice.getSelected().equals("")){
            mHolder.rlAdvice.setBackgroundResource(R.drawable.shape_item_border);
            mHolder.tvAdvice.setTextColor(context.getResources().getColor(R.color.c7));
        }else{
            mHolder.rlAdvice.setBackgroundResource(R.drawable.shape_green_bg_noborder);
            mHolder.tvAdvice.setTextColor(context.getResources().getColor(R.color.white));
        }
        return view;
    }

    static class ViewHolder{
        RelativeLayout rlAdvice;
        TextView tvAdvice;
    }
}
