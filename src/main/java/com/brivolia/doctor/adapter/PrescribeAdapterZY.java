/*
 * Lists a prescription's drugs with name, usage and quantity plus unit, caching the views in a
 * ViewHolder. The list is the caller's own object, so the delete icon removes the drug from the
 * caller's list directly. When that removal leaves the list empty, the EmptyDrugListener set by
 * setListener is called.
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
import com.brivolia.model.Drug;

import java.util.List;

/**
 * 中药处方调整页的药品列表：药名、用法（常规不显示）、数量单位，可删除一味药；
 * 删空时通知调用方（收起输入法）
 */
public class PrescribeAdapterZY extends BaseAdapter {

	public interface EmptyDrugListener {
		void emptyDrug();
	}

	private LayoutInflater inflater;
	private List<Drug> list;
	/**
	 * When false, the usage column stays blank for every drug.
	 */
	private boolean isZY; // 中药饮片显示用法
	private EmptyDrugListener listener;

	public PrescribeAdapterZY(Context context, List<Drug> list, boolean isZY) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.isZY = isZY;
	}

	public void setListener(EmptyDrugListener listener) {
		this.listener = listener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_precribe_drug_list, null);
			vh = new ViewHolder();
			vh.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
			vh.usageTV = (TextView) convertView.findViewById(R.id.drug_usage);
			vh.amountTV = (TextView) convertView.findViewById(R.id.drug_amount);
			vh.delIV = (ImageView) convertView.findViewById(R.id.iv_del);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		Drug drug = list.get(position);
		vh.nameTV.setText(drug.getDrugName());
		String opt = drug.getOpt();
		// Usage is blank when isZY is false, when opt is null, or when opt is the default usage
		// value.
		vh.usageTV.setText(!isZY || opt == null || opt.equals("常规") ? "" : opt);
		// The quantity is followed by the unit, so 10 with "g" gives "10g". A null unit gives just
		// the quantity.
		vh.amountTV.setText(drug.getQty() + (drug.getUnit() != null ? drug.getUnit() : ""));
		// Rebuilt on each bind so the captured position matches the drug this row now shows.
		vh.delIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is removed and redrawn first, and then the empty check runs.
				list.remove(position);
				notifyDataSetChanged();
				if (list.isEmpty() && listener != null) {
					listener.emptyDrug();
				}
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView nameTV;
		TextView usageTV;
		TextView amountTV;
		ImageView delIV;
	}
}
