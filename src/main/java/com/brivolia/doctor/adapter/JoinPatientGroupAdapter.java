/*
 * Binds patient groups to rows showing the group name and a check icon taken from isJoined. The
 * list is held by reference, so the caller changes it and then notifies the adapter.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.model.JoinedPatientGroup;

import java.util.List;

/**
 * 患者可加入的分组：分组名，已加入的打勾
 */
public class JoinPatientGroupAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<JoinedPatientGroup> list;

	public JoinPatientGroupAdapter(Context context, List<JoinedPatientGroup> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against the parent without attaching gives the row its layout params, and
			// ListView attaches the row itself.
			convertView = inflater.inflate(R.layout.adaptor_join_patient_group, parent, false);
		}
		JoinedPatientGroup group = list.get(position);
		((TextView) convertView.findViewById(R.id.group_name_tv)).setText(group.getGroupName());
		((ImageView) convertView.findViewById(R.id.check_icon_iv))
				.setImageResource(group.isJoined() ? R.drawable.selected_green : R.drawable.unselected);
		return convertView;
	}
}
