/*
 * Shows the strings passed in the intent extra "list", marks the entry at index "selection", and
 * returns the tapped string as "content" with RESULT_OK. A tap first redraws the list with the new
 * mark, then the handler sets the result and finishes 300 ms later, so the mark is briefly
 * visible. A missing list gives an empty screen, and the back icon closes without a result.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolia.doctor.R;

import java.util.ArrayList;
import java.util.List;

public class StringSelectActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView mListView;
	/**
	 * -1 when the extra is absent, which shows no mark.
	 */
	private int selection;
	private MyArrayAdapter mAdapter;
	private TextView mtitleTV;
	private ImageView mBackIV;
	/**
	 * Set on tap and read by the handler when the delayed message fires.
	 */
	private String content;
	private List<String> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_string_select);
		mtitleTV = findViewById(R.id.title_tv);
		mBackIV = findViewById(R.id.toback);

		mListView = findViewById(R.id.listview);

		// The extra must be a List of String; anything else makes this cast throw.
		list = (List<String>) getIntent().getSerializableExtra("list");
		selection = getIntent().getIntExtra("selection", -1);
		if (list == null) {
			list = new ArrayList<String>();
		}
		mAdapter = new MyArrayAdapter(this, list);
		mAdapter.setChecked(selection);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				content = list.get(position);
				mAdapter.setChecked(position);
				mAdapter.notifyDataSetChanged();
				// The delay lets the redraw with the new mark appear before the screen closes.
				handler.sendEmptyMessageDelayed(1, 300);
			}
		});

		mtitleTV.setText(getIntent().getStringExtra("title"));
		mBackIV.setOnClickListener(this);
	}

	private class MyArrayAdapter extends BaseAdapter {

		/**
		 * -1 means no row is marked; getView checks for values of zero or more.
		 */
		private int checkedItemPosition = -1;
		private LayoutInflater inflater;
		private List<String> list;

		MyArrayAdapter(Context context, List<String> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		public void setChecked(int position) {
			checkedItemPosition = position;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			if (list != null) {
				return list.size();
			} else {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so both branches below reset the colour and icon;
			// otherwise a recycled row could keep an old mark.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_check, null);
			}
			TextView textView = convertView.findViewById(R.id.text);
			ImageView imageView = convertView
					.findViewById(R.id.icon);
			String item = list.get(position);
			if (item != null) {
				textView.setText(item);
			}
			if (checkedItemPosition >= 0 && checkedItemPosition == position) {
				textView.setTextColor(getResources().getColor(R.color.green_button));
				imageView.setVisibility(View.VISIBLE);
			} else {
				textView.setTextColor(getResources().getColor(R.color.black));
				imageView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread, and only message 1 has an effect: it returns the chosen string and
	 * finishes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Intent data = new Intent();
				data.putExtra("content", content);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	};

}
