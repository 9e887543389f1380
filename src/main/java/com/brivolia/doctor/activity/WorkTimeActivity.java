/*
 * Shows the doctor's clinic work-time settings and reloads them from the server on every onResume,
 * including the return from WorkTimeAddActivity. GetWorktimeSettingThread posts the login name and
 * hands the raw reply to MyHandler as message 1. refreshListView then parses it on the main thread
 * into worktimeList, the same list object the adapter was built with.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.doctor.adapter.WorktimeListAdapter;
import com.brivolia.model.DoctorWorktime;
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

public class WorkTimeActivity extends BaseActivity
{

	
	@ViewInject(id = R.id.rl_add_worktime, click = "click")
	private RelativeLayout rlAddWorktime;

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	@ViewInject(id = R.id.lv_worktime)
	private ListView mListView;
	
	private Context context;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private MyHandler handler;
	
	private WorktimeListAdapter listAdapter;

    /**
     * Shared with listAdapter, so it is cleared and refilled in place and never replaced.
     */
    List<DoctorWorktime> worktimeList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_worktime);
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// Sent as doctorAccountNo; "" when no login name is stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		worktimeList = new ArrayList<DoctorWorktime>();
		listAdapter = new WorktimeListAdapter(this,worktimeList);
		mListView.setAdapter(listAdapter);
		

	}

	@Override
	protected void onResume()
	{// 在onResume()中请求最新的工作时间设置信息
		super.onResume();
		new GetWorktimeSettingThread().start();
	}

	public void click(View v)
	{
		switch (v.getId())
		{
		case R.id.toback:
			this.finish();
			break;
		case R.id.rl_add_worktime://跳转到添加坐诊时间页面
			Intent intent = new Intent();
			intent.setClass(context, WorkTimeAddActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * 刷新工作时间列表
	 * 
	 * @param resultJsonStr
	 */
	private void refreshListView(String resultJsonStr)
	{
		// A null or empty reply, or one without errorCode, leaves the current rows untouched.
		if (TextUtils.isEmpty(resultJsonStr))
			return;
		try
		{
			JSONObject resultJson = new JSONObject(resultJsonStr);
			if(!resultJson.has("errorCode"))return;
			boolean ack = "ACK".equals(resultJson.getString("errorCode"));
			if (!ack)
			{
				// If a non-ACK reply has no message key, getString throws and the catch below only
				// logs it.
				Toast.makeText(this, resultJson.getString("message"), Toast.LENGTH_SHORT).show();
				return;
			}

			// 解析
			JSONArray hospitalArr = resultJson.getJSONArray("hospitals");
			worktimeList.clear();
			for (int i = 0; i < hospitalArr.length(); i++)
			{
				JSONObject json = hospitalArr.getJSONObject(i);
				// Each hospital object is mapped onto DoctorWorktime by Gson, field by field.
				DoctorWorktime worktime = new Gson().fromJson(json.toString(),DoctorWorktime.class);
				worktimeList.add(worktime);
			}
			// Makes the ListView redraw from the refilled shared list.
			listAdapter.notifyDataSetChanged();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * 请求远端医生的工作安排
	 */
	private class GetWorktimeSettingThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			try
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				// Runs on this worker thread because synPost returns the reply directly; a null
				// reply reaches refreshListView, which treats it as empty.
				String ret = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.app.example/gateway/getDoctorWorkTimeSetting.action", params);

		        Log.e("请求返回",ret);
		        
				Message msg=handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr", ret);
				handler.sendMessage(msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Message msg=handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
		}
	}

	static class MyHandler extends Handler
	{
		WeakReference<WorkTimeActivity> mActivity;

		MyHandler(WorkTimeActivity activity)
		{
			mActivity = new WeakReference<WorkTimeActivity>(activity);
		}

		public void handleMessage(Message msg)
		{
			WorkTimeActivity theActivity = mActivity.get();
			switch (msg.what)
			{
			case 1:
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.refreshListView(resultJsonStr);
				break;
			}
		}
	}

}
