/*
 * Shows the strings passed in the "list" extra as a bottom sheet and returns the one the user
 * taps. A tap stores the item in the launching intent as "content" and finishes with RESULT_OK.
 * The cancel button finishes without setting a result. obtainResult reads the choice back out of
 * the result intent.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolia.doctor.refactor.core.activity.AbstractPortraitActivity;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class BottomSelectDialogActivity extends AbstractPortraitActivity implements View.OnClickListener {
	private Context context;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	private LayoutInflater inflater;
	private ArrayList<String> list;
	@ViewInject(click = "click", id = R.id.cancel_btn)
	private Button cancelBtn;
	private MyArrayAdapter mAdapter;
	private TextView itemTV;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_select_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		inflater = LayoutInflater.from(this);
		intent = getIntent();
		if (intent != null) {
			list = intent.getStringArrayListExtra("list");
			// Without a "list" extra no adapter is attached, the list stays empty and only cancel
			// can close the screen.
			if (list != null) {
				mAdapter = new MyArrayAdapter();
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A null entry is ignored, so tapping it leaves the dialog open.
						String txt = list.get(position);
						if(txt != null) {
							// The result goes back in the same intent that started this activity,
							// so its other extras are returned with it.
							intent.putExtra("content", txt);
							setResult(RESULT_OK, intent);
							finish();
							// Cancel uses the same transition pair, so both ways of closing
							// animate alike.
							overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
						}
					}
					
				});
			}
		}
		cancelBtn.setOnClickListener(this);
	}

	private class MyArrayAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (list != null) {
				return list.size();
			}
			return 0;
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
			// Rows are recycled: a new row view is inflated only when none is offered for reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_bottom_dialog, null);
			}
			itemTV = convertView.findViewById(R.id.outpatient_name);
			String txt = list.get(position);
			if(txt != null) {
				itemTV.setText(txt);
			}
			// Only the first row gets the rounded white-top background; every other row is plain
			// white.
			if(position == 0) {
				convertView.setBackgroundResource(R.drawable.btn_shape_white_top);
			} else {
				convertView.setBackgroundResource(R.color.white);
			}
			return convertView;
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.cancel_btn) {
			finish();
			overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
		}
	}
	
	//获取选择结果
	public static String obtainResult(Intent intent) {
		// Returns null when the intent has no "content" extra.
		return intent.getStringExtra("content");
	}
}
