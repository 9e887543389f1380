/*
 * Binds a list that mixes letter header rows and prescription rows, and lets an index bar jump
 * between letters. A header row is recognised by isGroup, and its name is the letter it stands
 * for. The SectionIndexer methods map between positions in letterList and rows of the list by
 * matching header names against those letters.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.model.ClassicPrescription;

import java.util.List;

/**
 * 经典方/常用方列表：isGroup 的是字母分组标题；letterList 是各分组的字母，供索引条跳转
 */
public class ClassicPrescriptionAdapter extends BaseAdapter implements SectionIndexer {

	private LayoutInflater inflater;
	private List<ClassicPrescription> list;
	private List<String> letterList;

	public ClassicPrescriptionAdapter(Context context, List<ClassicPrescription> list, List<String> letterList) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.letterList = letterList;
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a header and type 1 is a prescription. Keeping them as separate types means
		// ListView only hands back a recycled view of the same layout, which getView relies on
		// because it inflates only when convertView is null.
		return list.get(position).isGroup() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClassicPrescription cp = list.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(cp.isGroup() ? R.layout.adapter_prescribe_right_drug_group
					: R.layout.adapter_classic_prescription, null);
		}
		// The two layouts keep the name in different view ids, so the id is picked by row type.
		TextView nameTV = (TextView) convertView.findViewById(cp.isGroup() ? R.id.contactitem_catalog : R.id.name);
		nameTV.setText(cp.getName());
		return convertView;
	}

	@Override
	public Object[] getSections() {
		// With no letter list there are zero sections rather than a null array.
		return letterList == null ? new Object[0] : letterList.toArray();
	}

	// 第 section 个字母的分组标题所在位置
	@Override
	public int getPositionForSection(int section) {
		// An out-of-range or missing section gives -1 instead of an index exception.
		if (letterList == null || section < 0 || section >= letterList.size()) {
			return -1;
		}
		String letter = letterList.get(section);
		// Linear scan for the first header whose name equals the letter. With letterList [A, B],
		// section 1 returns the row of header "B", and -1 if there is no such header.
		for (int i = 0; i < getCount(); i++) {
			ClassicPrescription cp = list.get(i);
			if (cp.isGroup() && letter.equals(cp.getName())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Walks back from the position to the nearest header whose name is a known letter and
		// returns that letter's index. Rows above every header map to section 0.
		for (int i = position; i >= 0; i--) {
			ClassicPrescription cp = list.get(i);
			if (cp.isGroup() && letterList != null && letterList.contains(cp.getName())) {
				return letterList.indexOf(cp.getName());
			}
		}
		return 0;
	}
}
