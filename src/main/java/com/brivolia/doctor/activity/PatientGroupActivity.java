/*
 * Shows the logged-in doctor's patient groups in a swipeable list, which is loaded from the server
 * on a background thread and handed to a main-thread Handler. The Handler replaces the shown list
 * and rewrites the local FinalDb rows for that account. Swiping a row's right-hand control removes
 * it at once and starts a server delete by group name; a successful reply posts message 7 for a
 * toast and adapter refresh. Tapping a row or the add control opens the group-members screen for a
 * result. The isUpdating flag keeps a returning result from starting a reload while one is still
 * running.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.doctor.adapter.PatientGroupAdapter;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.PatientGroup;
import com.brivolia.model.Result;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 患者分组页面
 */
public class PatientGroupActivity extends BaseActivity {
    @ViewInject(id = R.id.listview)
    private SwipeListView mGroupListView;
    private PatientGroupAdapter mAdapter;
    private List<PatientGroup> mList;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;
    @ViewInject(click = "click", id = R.id.add_group_iv)
    private RelativeLayout mAddIV;
    @ViewInject(id = R.id.divider)
    private ImageView mDivider;

    @ViewInject(id = R.id.rl_empty)
    private RelativeLayout rlEmpty;
    private String mAccountNo;
    private FinalDb finalDb;
    private Boolean isUpdating;//判断是否正在更新，在进入另一个页面返回时要用到

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_group);

        // The stored login name becomes doctorAccountNo in both server requests and in the cached
        // database rows.
        SharedPreferences pre = getSharedPreferences("data", MODE_PRIVATE);
        mAccountNo = pre.getString("loginname", "");
        finalDb = MotherFuckerSqlTools.getDB();
        mList = new ArrayList<PatientGroup>();
        // mList was just created, so it is always empty here and the empty view shows until the
        // first load arrives.
        if(mList.size()==0){
            rlEmpty.setVisibility(View.VISIBLE);
        }
        mAdapter = new PatientGroupAdapter(this, mList);
        mGroupListView.setAdapter(mAdapter);
        // With an empty view set, the list shows or hides rlEmpty itself as the adapter's count
        // changes.
        mGroupListView.setEmptyView(rlEmpty);
        mAdapter.setRightItemClickListener(new PatientGroupAdapter.onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                // The adapter was built on this same mList, so position indexes the rows exactly
                // as they are shown.
                final PatientGroup patientGroup = mList.get(position);
                if (patientGroup != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            finalDb.deleteByWhere(PatientGroup.class,"doctorAccountNo='"+escapeSql(patientGroup.getGroupName())+"'");
                            super.run();
                            List<PatientGroup> list = finalDb.findAllByWhere(PatientGroup.class, "doctorAccountNo='"+escapeSql(patientGroup.getGroupName())+"'");
                            Log.e("list",list.size()+"===");
                        }
                    }.start();
                    //执行删除分组的线程
                    new DeleteGroupThread(patientGroup.getGroupName()).start();
                    //从列表中移除该分组
                    mGroupListView.deleteItem((View) v.getParent());
                    // The row and its list entry are removed whatever the server replies; the
                    // adapter is only notified later, when message 7 arrives after an ACK.
                    mList.remove(position);
                }
            }
        });
        mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row taps and the add control both use request code 1, and only the row tap
                // passes a groupName extra.
                PatientGroup group = mList.get(i);

                Intent intent = new Intent();
                intent.setClass(PatientGroupActivity.this, PatientGroupMembersActivity.class);
                intent.putExtra("groupName", group.getGroupName());
                startActivityForResult(intent, 1);
            }
        });
        // Set before the first load starts, so a result returned during that load does not start a
        // second one.
        isUpdating = true;//是否在更新
        // 执行获取分组列表的线程
        new GetGroupThread().start();
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubling each single quote keeps a name from ending the SQL string literal: O'Neil
        // becomes O''Neil. A null value is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, since both launch paths use 1; a reload happens only on
        // RESULT_OK while no load is running.
        if (resultCode == RESULT_OK && !isUpdating) {//返回了确定并且没有在更新，就重新获取分组列表
            new GetGroupThread().start();
        }
    }

    /**
     * 获取分组列表线程
     */
    private class GetGroupThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", mAccountNo);
                WebRequestUtils webRequestUtils = WebRequestUtils
                        .getInstance(getApplicationContext());
                String json = webRequestUtils
                        .synPost(
                                "https://m.doctor-app.example/gateway/getDoctorPatientTagNum.action",
                                params);
                Log.e("收到医生分组列表", json);
                // Gson is used only to read the error code; the group entries are read again from
                // the same reply with org.json.
                Result result = new Gson().fromJson(json, Result.class);
                if (result != null) {
                    // Only an "ACK" error code counts as success. Any other code falls through to
                    // clearing isUpdating without updating the page.
                    if (result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                        // 解析列表
                        JSONObject jb;
                        // Filled here and handed to the handler, which swaps it into mList on the
                        // UI thread right before notifyDataSetChanged.
                        List<PatientGroup> list = new ArrayList<PatientGroup>();
                        // A JSONException ends the loop, but the groups parsed so far are still
                        // sent. For example, if the third of five tags lacks patientNum, getString
                        // throws and two groups are shown.
                        try {
                            jb = new JSONObject(json);
                            JSONArray jsonArray = jb.getJSONArray("tags");
                            for (int i = 0; i<jsonArray.length();i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                PatientGroup patientGroup = new PatientGroup();
                                patientGroup.setGroupName(jsonObject
                                        .getString("tagName"));
                                patientGroup.setNumber(jsonObject.getString("patientNum"));
                                list.add(patientGroup);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //从服务器获取完分组列表然后更新页面

                        handler.obtainMessage(1, list).sendToTarget();
                    } else {
                        isUpdating = false;
                    }
                } else {
                    isUpdating = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isUpdating = false;
            }
            // With a non-ACK reply or an exception no message is sent, so isUpdating is cleared
            // above and a later return from the members page reloads the list.
            super.run();
        }
    }

    //点击事件
    public void click(View view) {
        // Bound through the click attribute of @ViewInject. add_group_ll leads to the same screen
        // as add_group_iv, but no field in this class binds it.
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.add_group_iv:
            case R.id.add_group_ll:
                Intent intent = new Intent();
                intent.setClass(PatientGroupActivity.this, PatientGroupMembersActivity.class);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }

    /**
     *  更新页面的handler
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mList.clear();
                    // msg.obj for message 1 is always the list built by GetGroupThread.
                    mList.addAll((List<PatientGroup>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    // The divider is visible only when the loaded list is empty, and the cache is
                    // left untouched in that case.
                    if (mList.size() == 0) {
                        mDivider.setVisibility(View.VISIBLE);
                    } else {
                        mDivider.setVisibility(View.GONE);

                        //首先删除数据库中该账户对应的分组信息
                        try
                        {
                            // Deleting every row for this account first makes the cache match the
                            // server list exactly. A database error is only logged, and isUpdating
                            // is still cleared below.
                            finalDb.deleteByWhere(PatientGroup.class,"doctorAccountNo='"+escapeSql(mAccountNo)+"'");
                            //然后将读取到的数据保存到数据库
                            for (PatientGroup g : mList)
                            {
                                // Each row gets the account number, which is what the delete above
                                // matches on.
                                g.setDoctorAccountNo(mAccountNo);//关联该医生
                                finalDb.save(g);
                            }
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Cleared after every message 1, even an empty one, so a later RESULT_OK
                    // reloads.
                    isUpdating = false;//更新工作完成
                    break;

                case 7:
                    Toast.makeText(PatientGroupActivity.this, "删除分组成功", Toast.LENGTH_SHORT).show();
                    // This refreshes the adapter after the earlier mList.remove, so it stays in
                    // step with the list.
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * 删除分组线程
     */
    private class DeleteGroupThread extends Thread {
        private String groupName;

        public DeleteGroupThread(String groupName) {
            this.groupName = groupName;
        }

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", mAccountNo);//自己的账号
                // The server identifies the group by account number plus tag name.
                params.put("tagName", groupName);//分组名称
                Log.e(mAccountNo,groupName);
                WebRequestUtils webRequestUtils = WebRequestUtils
                        .getInstance(getApplicationContext());
                String json = webRequestUtils
                        .synPost(
                                "https://m.doctor-app.example/gateway/delPatientTag.action",
                                params);
                Log.e("删除分组返回值", json);
                Result result = new Gson().fromJson(json, Result.class);
                if (result != null) {
                    if (result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                        // Sent only on ACK. A failed delete is only logged, and the row stays
                        // removed from the page.
                        handler.sendEmptyMessage(7);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
}
