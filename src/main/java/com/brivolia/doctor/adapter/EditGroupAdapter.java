/*
 * Lists patients to pick for a group, with moveDown header rows (the search box) above the
 * patients. list holds a fixed copy of the patients, and tempList holds those matching the current
 * search. Typing in the search box calls filter, which rebuilds tempList and the letter maps, then
 * sends message 0 so the owner of the handler can refresh. flagMap is the caller's own map, also
 * returned by getMap; the adapter only reads it to draw check icons.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.model.Patient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择加入分组的患者：第0行搜索，之后是患者（按拼音首字母分组）。
 * map 记录患者账号的状态：1 已在分组中，2 本次选中，没有则未选
 */
public class EditGroupAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Index 0 is the jump-to-top key, 1 to 26 are A to Z, and 27 is "#". An order number from
	 * orderNo indexes this array directly.
	 */
	private String[] keys = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private LayoutInflater inflater;
	private List<Patient> list;
	/**
	 * The rows currently shown. It is rebuilt by filter, while list keeps every patient.
	 */
	private List<Patient> tempList;
	private int moveDown;
	private Handler handler;
	private HashMap<String, Integer> flagMap;
	private EditText searchEditText;
	// 首字母序号 -> tempList 中第一个位置
	private HashMap<Integer, Integer> selectorMap = new HashMap<Integer, Integer>();
	// tempList 中位置 -> 显示的首字母
	private HashMap<Integer, String> catalogMap = new HashMap<Integer, String>();

	public EditGroupAdapter(Context context, List<Patient> list, int moveDown, Handler handler,
			HashMap<String, Integer> flagMap) {
		this.inflater = LayoutInflater.from(context);
		// Both lists are copies, so later changes to the caller's list do not affect this adapter.
		this.list = new ArrayList<Patient>(list);
		this.tempList = new ArrayList<Patient>(list);
		this.moveDown = moveDown;
		this.handler = handler;
		this.flagMap = flagMap;
		buildSections();
	}

	public HashMap<String, Integer> getMap() {
		return flagMap;
	}

	/**
	 * Records the first tempList index for each order number. Orders [1, 1, 3] give selectorMap
	 * {1:0, 3:2} and catalogMap {0:"A", 2:"C"}, so only the first row of each letter gets a letter
	 * header.
	 */
	private void buildSections() {
		selectorMap.clear();
		catalogMap.clear();
		for (int i = 0; i < tempList.size(); i++) {
			int order = orderNo(tempList.get(i));
			if (!selectorMap.containsKey(order)) {
				selectorMap.put(order, i);
				catalogMap.put(i, keys[order]);
			}
		}
	}

	/**
	 * Uses the stored order when it is 1 to 27. Otherwise it derives one from the first pinyin
	 * letter, for example "li" gives 'L', which is 12. Empty pinyin or a non-letter gives 27.
	 */
	private int orderNo(Patient patient) {
		int order = patient.getPingyinOrderNo();
		if (order <= 0 || order > 27) {
			String pingyin = patient.getPingyin();
			char c = pingyin == null || pingyin.length() == 0 ? '#' : pingyin.toUpperCase().charAt(0);
			order = c >= 'A' && c <= 'Z' ? c - 'A' + 1 : 27;
		}
		return order;
	}

	/**
	 * Empty text keeps every patient. Otherwise a patient matches on a name containing the text,
	 * or on pinyin containing the upper-cased text, so the pinyin test only matches upper-case
	 * pinyin.
	 */
	private void filter(String text) {
		tempList.clear();
		for (Patient patient : list) {
			if (text.length() == 0
					|| (patient.getFullName() != null && patient.getFullName().contains(text))
					|| (patient.getPingyin() != null && patient.getPingyin().contains(text.toUpperCase()))) {
				tempList.add(patient);
			}
		}
		buildSections();
		// The adapter does not refresh itself; it leaves that to whoever owns the handler.
		handler.sendEmptyMessage(0);
	}

	@Override
	public int getCount() {
		// The count includes the search header rows.
		return tempList.size() + moveDown;
	}

	@Override
	public Object getItem(int position) {
		// Header rows have no data item.
		if (position < moveDown) {
			return null;
		}
		return tempList.get(position - moveDown);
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
		// Type 0 is search and type 1 is a patient, so a recycled search view is never bound as a
		// patient row.
		return position < moveDown ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// The search row cannot be selected as a patient.
		return position >= moveDown;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < moveDown) {
			// The watcher is attached only when the view is inflated, so a reused search view
			// keeps one listener and its typed text.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_group_member_search, null);
				searchEditText = (EditText) convertView.findViewById(R.id.search_edittext);
				searchEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Every keystroke filters again using the trimmed text.
						filter(s.toString().trim());
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
			return convertView;
		}

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_edit_group, null);
		}
		// Converts the list position to a tempList index by removing the header rows.
		int listpos = position - moveDown;
		Patient patient = tempList.get(listpos);
		TextView catalogTV = (TextView) convertView.findViewById(R.id.contactitem_catalog);
		// The letter header is shown only on the first row of its letter.
		if (catalogMap.containsKey(listpos)) {
			catalogTV.setVisibility(View.VISIBLE);
			catalogTV.setText(catalogMap.get(listpos));
		} else {
			catalogTV.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.opencity_tv_cityname)).setText(patient.getFullName());
		ImageView checkIV = (ImageView) convertView.findViewById(R.id.check_icon_iv);
		// A patient is looked up by account number. No entry draws an unselected icon, 1 draws a
		// dimmed check, and any other value draws a full check.
		Integer flag = flagMap.get(patient.getAccountNo());
		if (flag == null) {
			checkIV.setImageResource(R.drawable.unselected);
			checkIV.setAlpha(1f);
		} else {
			checkIV.setImageResource(R.drawable.selected_green);
			// 已在分组中的不能再选
			checkIV.setAlpha(flag == 1 ? 0.4f : 1f);
		}
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Section 0 jumps to the top row, which holds the search box.
		if (sectionIndex == 0) {
			return 0;
		}
		Integer index = selectorMap.get(sectionIndex);
		// Adds the header offset to the tempList index. With moveDown 1 and selectorMap {3:5},
		// section 3 returns 6, and a letter with no patients returns -1.
		return index == null ? -1 : index + moveDown;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
}
