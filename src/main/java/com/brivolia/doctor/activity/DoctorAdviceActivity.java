/*
 * Screen for editing a doctor's advice text. It fills one EditText from the "advices" and
 * "otherAdvices" extras and shows a grid of fifteen preset phrases. Tapping a phrase appends it to
 * the text with a comma. Clicks on the back and submit buttons reach click through ViewInject.
 * Submit returns the edited text as the result, and back closes the screen without setting one.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.brivolia.doctor.adapter.DoctorAdviceGridAdapter;
import com.brivolia.model.AdviceVO;
import com.brivolia.util.DoctorAdviceContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class DoctorAdviceActivity extends BaseActivity{
	
	@ViewInject(id = R.id.et_other_advice)
	private EditText otherAdviceET;
	
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;
	
	@ViewInject(id = R.id.gv_advice)
	private GridView advicesGV;
	
	@ViewInject(click = "click", id = R.id.login_btn_submit)
	private Button confirmBtn;
	
	private DoctorAdviceGridAdapter adapter;
	
	private List<AdviceVO> adviceList;
	
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_advice);
		
		Intent intent = getIntent();
		String advices = intent.getStringExtra("advices");
		String otherAdvices = intent.getStringExtra("otherAdvices");
		// A missing otherAdvices becomes empty, so the concatenation below cannot add the text
		// "null".
		if(otherAdvices == null){
			otherAdvices = "";
		}
		String temp = "";
		// Trailing commas are stripped from advices, then otherAdvices is appended directly, e.g.
		// "a,b,," and "c" become "a,bc".
		if(!TextUtils.isEmpty(advices) || !TextUtils.isEmpty(otherAdvices)){
			if(!TextUtils.isEmpty(advices)){
				temp = advices;
				while(temp.endsWith(",")){
					temp = temp.substring(0, temp.length() - 1);
				}
			}
			if(!TextUtils.isEmpty(otherAdvices)){
				temp += otherAdvices;
			}
		}
		otherAdviceET.setText(temp);

		// Must run before the adapter and the click listener are created, since both read
		// adviceList.
		initAdviceList(advices);
		
		adapter = new DoctorAdviceGridAdapter(context, adviceList);
		advicesGV.setAdapter(adapter);
		advicesGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads the current field so manual edits are kept; "a" plus a tap on "b" gives
				// "a,b", and an empty field gives just "b".
				String temp = otherAdviceET.getText().toString();
				String advice = adviceList.get(position).getTitle();
				if(!temp.isEmpty()){
					temp += "," + advice;
				}else{
					temp = advice;
				}
				otherAdviceET.setText(temp);
			}
		});
	}
	
	private void initAdviceList(String advices){
		adviceList = new ArrayList<AdviceVO>();
		// Builds the grid from entries 0 through 14 of DoctorAdviceContent.adviceContents, in that
		// order.
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(0)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(1)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(2)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(3)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(4)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(5)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(6)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(7)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(8)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(9)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(10)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(11)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(12)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(13)));
		adviceList.add(new AdviceVO(DoctorAdviceContent.adviceContents.get(14)));
		Map<String, AdviceVO> adviceMap = new HashMap<String, AdviceVO>();
		for(AdviceVO item : adviceList){
			adviceMap.put(item.getTitle(), item);
		}
	}

	/**
	 * Public so ViewInject can call it by name; other view ids are ignored.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.login_btn_submit:
			adviceConfirm();
			break;
		default:
			break;
		}
	}
	
	private void adviceConfirm(){
		// Everything chosen lives in the edited text, which is trimmed and returned as
		// otherAdvices; the advices extra carries an empty string.
		String temp = otherAdviceET.getText().toString();
		Intent intent = new Intent();
		String advices = "";
		intent.putExtra("advices", advices);
		intent.putExtra("otherAdvices", temp.trim());
		setResult(RESULT_OK, intent);
		finish();
	}

}
