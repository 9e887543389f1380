/*
 * Shows one row per clinic, with its work times turned into text by worktimeText. Tapping a row
 * opens WorkTimeAddActivity with that DoctorWorktime. Tapping notify opens NameEditActivity with a
 * broadcast flag, a title and a notice built from the clinic name and the same work-time text.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivolia.doctor.activity.NameEditActivity;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.activity.WorkTimeAddActivity;
import com.brivolia.model.DoctorWorktime;
import com.brivolia.model.WorktimeDetail;

import java.util.List;

/**
 * 医生各门诊的坐诊时间列表。点一行进入 WorkTimeAddActivity 修改该门诊；
 * 点“通知患者”把该门诊的坐诊时间作为通知内容，交给 NameEditActivity 发给患者。
 */
public class WorktimeListAdapter extends BaseAdapter
{
	/**
	 * Indexed by week - 1, so week 1 is Sunday and week 7 is Saturday.
	 */
	private static final String[] WEEKS = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	/**
	 * Indexed by ampm - 1: 1 is morning, 2 is afternoon and 3 is evening.
	 */
	private static final String[] AMPMS = { "上午", "下午", "晚上" };

	private Context context;
	private List<DoctorWorktime> mData;

	public WorktimeListAdapter(Context context, List<DoctorWorktime> datas)
	{
		this.context = context;
		mData = datas;
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public DoctorWorktime getItem(int i)
	{
		return mData.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	/**
	 * 坐诊时间文字，按周一到周日排列，如“周一上午 周三下午”
	 */
	private static String worktimeText(DoctorWorktime worktime)
	{
		StringBuilder sb = new StringBuilder();
		// A null detail list gives empty text.
		if (worktime.getWorktimes() == null)
		{
			return "";
		}
		// week 1 为周日，排在最后
		for (int w = 2; w <= 8; w++)
		{
			for (int ampm = 1; ampm <= 3; ampm++)
			{
				// Each week and period pair is scanned against every detail, and break stops after
				// the first match, so duplicates appear once. Details {week 1 ampm 1, week 2 ampm
				// 2} give Monday afternoon, then Sunday morning.
				for (WorktimeDetail d : worktime.getWorktimes())
				{
					if (d.getWeek() == (w == 8 ? 1 : w) && d.getAmpm() == ampm)
					{
						if (sb.length() > 0)
						{
							sb.append(" ");
						}
						sb.append(WEEKS[d.getWeek() - 1]).append(AMPMS[ampm - 1]);
						break;
					}
				}
			}
		}
		return sb.toString();
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup)
	{
		ViewHolder holder;
		if (view == null)
		{
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.adapter_worktime_list_item, null);
			holder.tvHospitalName = (TextView) view.findViewById(R.id.tv_hospital_name);
			holder.tvWorktime = (TextView) view.findViewById(R.id.tv_worktime);
			holder.tvNotify = (TextView) view.findViewById(R.id.tv_notify);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		final DoctorWorktime worktime = mData.get(position);
		// Computed once per bind and reused both for display and for the notice content.
		final String text = worktimeText(worktime);
		holder.tvHospitalName.setText(worktime.getHospitalName());
		holder.tvWorktime.setText(text);
		// Both listeners are rebuilt each bind so they capture this row's worktime.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{// 修改该门诊的坐诊时间
				Intent intent = new Intent(context, WorkTimeAddActivity.class);
				// Passing the DoctorWorktime as an extra requires it to be a type Intent extras
				// can carry.
				intent.putExtra("worktime", worktime);
				context.startActivity(intent);
			}
		});
		holder.tvNotify.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{// 通知患者坐诊时间
				Intent intent = new Intent(context, NameEditActivity.class);
				intent.putExtra("broadcast", true);
				intent.putExtra("title", "通知患者");
				intent.putExtra("content", "我在" + worktime.getHospitalName() + "的坐诊时间为：" + text);
				context.startActivity(intent);
			}
		});
		return view;
	}

	static class ViewHolder
	{
		TextView tvHospitalName;
		TextView tvWorktime;
		TextView tvNotify;
	}
}
