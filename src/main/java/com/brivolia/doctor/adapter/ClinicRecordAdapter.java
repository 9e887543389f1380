/*
 * Binds medical records into a single row layout, caching its three text views in a ViewHolder
 * kept in the view tag. A record marked isGroup shows only its date and hides the other two
 * fields. Other records show the diagnosis line and a drug line built from the drug type name and
 * the item description.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.model.MedicalRecord;

import java.util.List;

/**
 * 就诊记录：日期、诊断、处方类型和药品；isGroup 的记录是分组标题，只显示日期
 */
public class ClinicRecordAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<MedicalRecord> list;

	public ClinicRecordAdapter(Context context, List<MedicalRecord> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
		ViewHolder holder;
		// The holder is built only when a view is inflated and is read back from the tag on reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_clinic_record, null);
			holder = new ViewHolder();
			holder.dateTV = (TextView) convertView.findViewById(R.id.record_date_tv);
			holder.diagnosisTV = (TextView) convertView.findViewById(R.id.record_diagnosis_tv);
			holder.drugTV = (TextView) convertView.findViewById(R.id.record_drug_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MedicalRecord record = list.get(position);
		holder.dateTV.setText(record.getCreateOn());
		// Header rows keep only the date and return early, skipping the text formatting below.
		if (record.isGroup()) {
			holder.diagnosisTV.setVisibility(View.GONE);
			holder.drugTV.setVisibility(View.GONE);
			return convertView;
		}
		// Visibility must be restored here, because a recycled view may last have been used for a
		// header with these fields hidden.
		holder.diagnosisTV.setVisibility(View.VISIBLE);
		holder.drugTV.setVisibility(View.VISIBLE);
		// An empty diagnosis still shows the label, with nothing after it.
		holder.diagnosisTV.setText("诊断：" + (TextUtils.isEmpty(record.getDiagnosis()) ? "" : record.getDiagnosis()));
		// The type name is followed by two spaces, then the description. Type "A" with description
		// "B" gives "A  B", and an empty type gives just the description.
		String drug = TextUtils.isEmpty(record.getDrugTypeName()) ? "" : record.getDrugTypeName() + "  ";
		if (!TextUtils.isEmpty(record.getDrugItemDesc())) {
			drug += record.getDrugItemDesc();
		}
		holder.drugTV.setText(drug);
		return convertView;
	}

	class ViewHolder {
		TextView dateTV;
		TextView diagnosisTV;
		TextView drugTV;
	}
}
