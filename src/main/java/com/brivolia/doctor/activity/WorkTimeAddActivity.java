/*
 * Edits which weekday sessions a doctor works at one clinic and submits them to the server. clist
 * backs a four-column grid: a header row, then one row per weekday with a label and three session
 * cells. A cell's selection flips between "" and "Y" when MyHandler gets message 1 with its
 * selectedIndex. A DoctorWorktime passed as the worktime extra prefills the name, id and sessions.
 * Submitting builds worktimeJson from clist, shows the loading dialog and starts a thread whose
 * reply, message 2 or 3, hides it.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolia.doctor.adapter.WorktimeAddGridAdapter;
import com.brivolia.model.DoctorWorktime;
import com.brivolia.model.WeektimeBean;
import com.brivolia.model.WorktimeDetail;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkTimeAddActivity extends BaseActivity
{

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;
	
	@ViewInject(id = R.id.et_hospital_name)
	private EditText hospitalNameET;
	
	@ViewInject(id = R.id.tv_edit, click = "click")
	private TextView submitTV;

	@ViewInject(id = R.id.lv_worktime)
	private GridView gridView;
	
	private Context context;
	private SharedPreferences sharedata;

	private String doctorAccountNo;

	private MyHandler handler;

	private String hospitalName;
	/**
	 * Null for a new clinic; when editing it holds the clinic's id, which is sent along with the
	 * name.
	 */
	private Long hospitalId;
	private List<WeektimeBean> clist = null;
	private WorktimeAddGridAdapter gridAdapter;
	private String worktimeJson;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_worktime_add);
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		// Index 0 is blank, and 1 to 3 head the morning, afternoon and evening columns. Each
		// multiple of 4 from 4 to 28 labels Monday to Sunday, so session j (1 to 3) of weekday row
		// i (1 to 7) sits at i*4+j; for example, Wednesday evening is 3*4+3 = 15.
		clist = new ArrayList<WeektimeBean>();
		clist.add(new WeektimeBean("", ""));
		clist.add(new WeektimeBean("", "上午"));
		clist.add(new WeektimeBean("", "下午"));
		clist.add(new WeektimeBean("", "晚上"));
		for (int i = 4; i < 32; i++)
		{
			if (i == 4)
			{
				clist.add(new WeektimeBean("", "周一"));
			}
			else if (i == 8)
			{
				clist.add(new WeektimeBean("", "周二"));
			}
			else if (i == 12)
			{
				clist.add(new WeektimeBean("", "周三"));
			}
			else if (i == 16)
			{
				clist.add(new WeektimeBean("", "周四"));
			}
			else if (i == 20)
			{
				clist.add(new WeektimeBean("", "周五"));
			}
			else if (i == 24)
			{
				clist.add(new WeektimeBean("", "周六"));
			}
			else if (i == 28)
			{
				clist.add(new WeektimeBean("", "周日"));
			}

			else
			{
				clist.add(new WeektimeBean(i + "", ""));
			}
		}
		
		
		DoctorWorktime worktime=(DoctorWorktime)getIntent().getSerializableExtra("worktime");
		if(worktime!=null){
			hospitalNameET.setText(worktime.getHospitalName());
			hospitalId=worktime.getHospitalId();
			List<WorktimeDetail>  worktimes=worktime.getWorktimes();//初始化工作安排

			Map<String,WorktimeDetail> worktimeBySlot=new HashMap<String,WorktimeDetail>();
			for(WorktimeDetail worktimeDetail:worktimes){
				// Converts the server week to a grid row: week 2 gives row 1 (Monday), and week 1
				// gives 0, which is moved to row 7 (Sunday).
				Integer week=worktimeDetail.getWeek()-1;
				if(week<=0){
					week=7;
				}
				// Keyed as row_ampm, for example "3_2", so the loop below can look up each grid
				// cell.
				worktimeBySlot.put(week+"_"+worktimeDetail.getAmpm(), worktimeDetail);
			}
	
			for(int i=1;i<=7;i++){
				for(int j=1;j<=3;j++){
					WorktimeDetail w=worktimeBySlot.get(i+"_"+j);
					WeektimeBean wb=clist.get(i*4+j);
					if(wb!=null&&w!=null){
						wb.setSelected("Y");
					}
				}
			}
		}
		// The adapter gets handler, where message 1 with selectedIndex toggles a cell.
		gridAdapter = new WorktimeAddGridAdapter(this, handler, clist);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id)
			{
			}
		});

	}

	public void click(View v)
	{
		switch (v.getId())
		{
		case R.id.toback:
			this.finish();
			break;
		case R.id.tv_edit://点击完成按钮，提交到远端
			updateWorktimeSetting();
			break;

		default:
			break;
		}
	}

	/**
	 * 提交门诊名称和坐诊时间设置
	 */
	private void updateWorktimeSetting()
	{
		hospitalName = hospitalNameET.getText().toString();
		// A clinic being edited may go out with a blank name because its id is sent; a new clinic
		// needs a name.
		if (hospitalId == null && TextUtils.isEmpty(hospitalName))
		{
			Toast.makeText(WorkTimeAddActivity.this, "请输入门诊名称",
					Toast.LENGTH_SHORT).show();
			return;
		}
		try
		{
			JSONArray worktimeJsonArr = new JSONArray();
			// Sends all 21 sessions, with 1 for selected and 0 otherwise. Row i goes out as week
			// i+1, with 8 wrapped to 1 (row 1 as 2, row 7 as 1), which undoes the mapping in
			// onCreate.
			for (int i = 1; i <= 7; i++)
			{
				for (int j = 1; j <= 3; j++)
				{
					WeektimeBean wb = clist.get(i * 4 + j);
					JSONObject json = new JSONObject();
					json.put("week", i + 1 == 8 ? 1 : i + 1);
					json.put("ampm", j);
					json.put("work", wb.getSelected().equals("Y") ? 1 : 0);
					worktimeJsonArr.put(json);
				}
			}
			worktimeJson = worktimeJsonArr.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(worktimeJson))
		{
			Toast.makeText(WorkTimeAddActivity.this, "请选择坐诊时间",
					Toast.LENGTH_SHORT).show();
			return;
		}
		showLoadingDialog();
		new updateWorktimeSettingThread().start();
	}

	private void processRequestSuccess(String resultJsonStr)
	{
		// Hidden first so the dialog closes on every reply, including the silent returns for an
		// empty reply or one without errorCode.
		hideLoadingDialog();
		if(TextUtils.isEmpty(resultJsonStr))return;
		String message = "";//错误消息
		try
		{
			JSONObject resultJson = new JSONObject(resultJsonStr);

			if(!resultJson.has("errorCode"))return;
			if ("ACK".equals(resultJson.getString("errorCode")))
			{// 更新成功
				Toast.makeText(WorkTimeAddActivity.this, "更新成功", Toast.LENGTH_SHORT)
						.show();
				// On success the screen closes, returning to the screen that started it.
				finish();
				return;
			}
			else
			{// 更新失败返回提示
				message = resultJson.getString("message");
			}
		}
		catch (JSONException e)
		{
			// A missing message key or a malformed reply falls back to the generic failure text
			// below.
			message = "";
			e.printStackTrace();
		}
		if(TextUtils.isEmpty(message))
		{
			message = "更新失败";
		}
		
		Toast.makeText(WorkTimeAddActivity.this, message, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * 选中某个工作时间
	 * 
	 * @param selectedIndex
	 */
	private void selectWorktime(int selectedIndex)
	{
		// Flips the cell between "" and "Y", the two values updateWorktimeSetting reads, then
		// redraws the grid.
		WeektimeBean wb = clist.get(selectedIndex);
		if (wb != null)
		{
			if (wb.getSelected().equals(""))
			{
				wb.setSelected("Y");
			}
			else
			{
				wb.setSelected("");
			}
		}
		gridAdapter.notifyDataSetChanged();
	}

	static class MyHandler extends Handler
	{
		WeakReference<WorkTimeAddActivity> mActivity;

		MyHandler(WorkTimeAddActivity activity)
		{
			mActivity = new WeakReference<WorkTimeAddActivity>(activity);
		}

		public void handleMessage(Message msg)
		{
			WorkTimeAddActivity theActivity = mActivity.get();
			switch (msg.what)
			{
			// Carries whatever synPost returned, which processRequestSuccess handles even when it
			// is null.
			case 2:// 成功
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.processRequestSuccess(resultJsonStr);
				break;

			case 3:// 失败
				theActivity.hideLoadingDialog();
				Toast.makeText(theActivity, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 1://选中某个选项
				theActivity.selectWorktime(msg.getData().getInt("selectedIndex"));
				break;
				
			}
		}
	}

	private class updateWorktimeSettingThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			try
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				// An edited clinic is sent with its id and name, a new one with the name only;
				// hospitalName and worktimeJson were set on the main thread before this thread
				// started.
				if (hospitalId != null)
				{
					params.put("hospitalId", hospitalId + "" + "");
					params.put("hospitalName", hospitalName);//发送门诊名称
				}
				else
				{
					params.put("hospitalName", hospitalName);//发送门诊名称
				}
				params.put("worktimeJson", worktimeJson);
				
				String ret = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.app.example/gateway/updateDoctorWorktimeSetting.action", params);

				Message msg = handler.obtainMessage(2);
				msg.getData().putString("resultJsonStr", ret);
				handler.sendMessage(msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试");
				handler.sendMessage(msg);
			}
		}
	}

}
