/*
 * Binds patient groups to rows with the name, the member count in parentheses and a delete view,
 * caching these views in a ViewHolder. Tapping delete only reports the view and row position to
 * the registered listener. The adapter changes nothing itself, so removing the group and
 * refreshing is up to the caller.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.model.PatientGroup;

import java.util.List;

/**
 * 患者分组列表：分组名和人数，左滑露出的"删除"由 onRightItemClickListener 处理
 */
public class PatientGroupAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<PatientGroup> list;
	/**
	 * Stays null until setRightItemClickListener is called, and delete taps are ignored until
	 * then.
	 */
	private onRightItemClickListener mListener;

	public PatientGroupAdapter(Context context, List<PatientGroup> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	public void setRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_patient_group, parent, false);
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView.findViewById(R.id.group_name_tv);
			holder.numberTV = (TextView) convertView.findViewById(R.id.group_number_tv);
			holder.deleteTV = (TextView) convertView.findViewById(R.id.group_delete_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PatientGroup group = list.get(position);
		holder.nameTV.setText(group.getGroupName());
		// A group of 5 shows "(5)".
		holder.numberTV.setText("(" + group.getNumber() + ")");
		// The click listener is rebuilt on every bind, so it captures this row's position and not
		// the position the recycled view first showed.
		holder.deleteTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightItemClick(v, position);
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView nameTV;
		TextView numberTV;
		TextView deleteTV;
	}
}
