/*
 * Binds a 4-column grid from mData in row-major order. Cells in the first row and first column are
 * grey titles that cannot be clicked. The other cells are time slots that show a check when
 * selected is "Y". Tapping a slot sends message 1 with selectedIndex to the handler; the adapter
 * never changes selection itself, so the page updates mData and refreshes.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.model.WeektimeBean;

import java.util.List;

/**
 * 坐诊时间表格：4 列，第 0 行与每行第 0 格为标题（时段、星期），其余为可选的时段格。
 * 点时段格时发 1 号消息（selectedIndex 为格序号）给页面的 handler，由页面切换选中状态。
 */
public class WorktimeAddGridAdapter extends BaseAdapter
{
	private Context context;
	private Handler handler;
	private List<WeektimeBean> mData;

	public WorktimeAddGridAdapter(Context context, Handler handler, List<WeektimeBean> datas)
	{
		this.context = context;
		this.handler = handler;
		mData = datas;
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public WeektimeBean getItem(int i)
	{
		return mData.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	/** 第 0 行与第 0 列是标题格 */
	private boolean isTitle(int position)
	{
		// Positions 0 to 3 are the first row, and positions 4, 8, 12 and so on start each later
		// row. Position 5 is therefore row 1, column 1, which is a slot.
		return position < 4 || position % 4 == 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup)
	{
		ViewHolder holder;
		if (view == null)
		{
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.adapter_worktime_grid_item, null);
			holder.tvName = (TextView) view.findViewById(R.id.tv_name);
			holder.ivSelected = (ImageView) view.findViewById(R.id.iv_selected);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		WeektimeBean wb = mData.get(position);
		holder.tvName.setText(wb.getName());
		if (isTitle(position))
		{
			holder.ivSelected.setVisibility(View.GONE);
			view.setBackgroundResource(R.color.bg_gray);
			// The listener and clickability must be cleared, because a recycled view may have been
			// a slot cell with a listener.
			view.setOnClickListener(null);
			view.setClickable(false);
		}
		else
		{
			// INVISIBLE keeps the icon's space, so the text does not shift when selection changes.
			holder.ivSelected.setVisibility("Y".equals(wb.getSelected()) ? View.VISIBLE : View.INVISIBLE);
			view.setBackgroundResource(R.drawable.shape_item_border);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Message msg = handler.obtainMessage(1);
					// The bundle from getData carries the grid position the page should toggle.
					msg.getData().putInt("selectedIndex", position);
					handler.sendMessage(msg);
				}
			});
		}
		return view;
	}

	static class ViewHolder
	{
		TextView tvName;
		ImageView ivSelected;
	}
}
