/*
 * Shows the drug items of one saved common prescription and lets the doctor edit or delete it.
 * Both the detail fetch and the delete are asynchronous posts whose replies arrive in onSuccess or
 * onFailure, which tell them apart by URL. A parsed detail reply refills mDrugList in place, and a
 * message to MyHandler refreshes the adapter. Returning after an edit reloads the details and
 * later reports RESULT_OK on back. A successful delete returns the received list position to the
 * caller and closes the screen.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolia.doctor.R;
import com.brivolia.doctor.adapter.DrugAdapter;
import com.brivolia.model.Drug;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogSelect;
import com.brivolia.view.TitleImageView;
import com.brivolia.view.TitleTextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescribeCommonDetailActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    private Context context;
    private DialogSelect tipDialog;
    private String prescriptionId;
    private String doctorAccountNo;
    private int position;
    private List<Drug> mDrugList;

    @ViewInject(click = "click", id = R.id.detail_tv)
    private TextView tstDetail;

    @ViewInject(click = "click", id = R.id.ll_delete)
    private LinearLayout removeBtn;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    private String drugType;
    @ViewInject(id = R.id.listView)
    private ListView mListView;
    private DrugAdapter mAdapter;
    private String prescribeName;
    @ViewInject(id = R.id.chat_tv_tousername)
    private TitleTextView tvPrescribeName;

    //数据加载中的提示视图
    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;
    /**
     * Becomes true once the edit screen returns OK, so a back press reports RESULT_OK to the
     * caller.
     */
    private boolean isUpdated = false;
    private MyHandler handler;

    /**
     * Holds the activity through a WeakReference, so a queued message does not keep a finished
     * activity alive.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescribeCommonDetailActivity> mActivity;

        MyHandler(PrescribeCommonDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescribeCommonDetailActivity theActivity = mActivity.get();
            switch (msg.what) {
                case 1:
                    theActivity.refreshListView();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prescribecommon_detail);
        context = this;
        handler = new MyHandler(this);
        drugType = getIntent().getStringExtra("drugType");
        prescriptionId = getIntent().getStringExtra("prescriptionId");
        doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
        // Defaults to -1 when not supplied. The value is only echoed back in the delete result.
        position = getIntent().getIntExtra("position", -1);
        mDrugList = new ArrayList<Drug>();
        prescribeName = getIntent().getStringExtra("name");
        tvPrescribeName.setText(prescribeName);
        // The adapter keeps this list instance. onSuccess therefore clears and refills it instead
        // of replacing it.
        mAdapter = new DrugAdapter(this, mDrugList);
        mListView.setAdapter(mAdapter);
        init();
    }

    private void init() {
        initData();
    }

    private void initData() {
        rlLoading.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("prescriptionId", prescriptionId);
        // Passes this activity as the callback. The reply is routed in onSuccess or onFailure by
        // this exact URL.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getPrescriptionDetail.action", params, this);
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.ll_delete:
                // 删除操作
                showDeleteOptTip();
                break;
            case R.id.detail_tv:
                Intent intent = new Intent(PrescribeCommonDetailActivity.this, PrescribeAdjustZYActivity.class);
                intent.putExtra("doctorAccountNo", doctorAccountNo);
                intent.putExtra("isCommonPrescribe", true);
                intent.putExtra("drugType", drugType);
                intent.putExtra("isNew", true);
                intent.putExtra("addCommon", true);
                // Sends the currently loaded drug list to the editor, so it should be opened after
                // the detail fetch has filled mDrugList.
                intent.putExtra("list", (Serializable) mDrugList);
                //加上额外标识,使用户可以调整处方并修改物品
                intent.putExtra("isUpdatePrescribe",true);
                intent.putExtra("name", prescribeName);
                intent.putExtra("prescriptionId", prescriptionId);
                startActivityForResult(intent, 0);
                break;
            case R.id.toback:
                // 返回上级页面，若已修改则设置结果
                if (isUpdated) {
                    setResult(RESULT_OK);
                }
                finish();
        }
    }


    /**
     * 显示删除数据提示View
     */
    private void showDeleteOptTip() {
        tipDialog = new DialogSelect(context, "您确定删除该常用方吗", "", null, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        tipDialog.dismiss();
                        // Cancelling closes the dialog and marks the result OK, but the activity
                        // stays open.
                        setResult(RESULT_OK);
                        break;
                    case R.id.rl_confirm:
                        tipDialog.dismiss();
                        // The loading view stays visible until onSuccess or onFailure for the
                        // delete URL hides it.
                        rlLoading.setVisibility(View.VISIBLE);
                        removePrescribeCommon();
                        break;
                }

            }
        });
        tipDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 0 is the edit screen. A returned name replaces the title only when it
            // is non-empty, and the drug list is then fetched again from the server.
            switch (requestCode) {
                case 0:
                    // 修改详情后返回
                    String tempName = data.getStringExtra("name");
                    if (!TextUtils.isEmpty(tempName)) {
                        prescribeName = tempName;
                        tvPrescribeName.setText(tempName);
                    }
                    initData();
                    isUpdated = true;
                    break;
            }
        }
    }


    /**
     * 发送网络请求删除常用方
     */
    protected void removePrescribeCommon() {
        Map<String, String> params = new HashMap<>();
        params.put("doctorAccountNo", doctorAccountNo);
        params.put("doctorPrescriptionId", prescriptionId);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/deleteCommonPrescription.action", params, this);
    }

    @Override
    public void onLoading(long total, long current) {

    }

    @Override
    public void onSuccess(String url, String response) {
        /************************************************
         * 网络操作成功，提取服务器返回的消息,并作出对应反应
         ***********************************************/
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/getPrescriptionDetail.action")) {
            rlLoading.setVisibility(View.GONE);
            Log.e("获取处方药品明细返回值", response);
            try {
                JSONObject jsObject = new JSONObject(response);
                // getString throws if errorCode is missing. The exception is caught below and
                // leaves the list unchanged.
                String errorCode = jsObject.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    JSONObject jsonObject = jsObject.getJSONObject("prescription");
                    JSONArray itemsArr = jsonObject.getJSONArray("items");
                    List<Drug> tempDatas = new ArrayList<Drug>();
                    if (itemsArr != null) {
                        int drugLength = itemsArr.length();
                        if (drugLength > 0) {
                            for (int i = 0; i < drugLength; i++) {
                                JSONObject obj = itemsArr.getJSONObject(i);
                                if (obj != null) {
                                    Drug drug = new Drug();
                                    drug.setItemId(obj.getInt("itemId"));
                                    drug.setDrugId(obj.getInt("drugId"));
                                    drug.setDrugName(obj.getString("drugName"));
                                    // Chooses the option text in this order: "spec" for KLJ drugs
                                    // when present, then a non-empty "opt", then "常规". Example:
                                    // drugType "YP" with opt "" gives "常规". A KLJ item without
                                    // spec falls through to the opt check.
                                    if (drugType.equals("KLJ") && obj.has("spec")) {
                                        drug.setOpt(obj.getString("spec"));
                                    } else if (obj.has("opt") && !"".equals(obj.getString("opt"))) {
                                        drug.setOpt(obj.getString("opt"));
                                    } else {
                                        drug.setOpt("常规");
                                    }
                                    drug.setUnit(obj.getString("unit"));
                                    drug.setQty(obj.getInt("qty"));
                                    tempDatas.add(drug);
                                }
                            }
                        }
                    }
                    // tempDatas is fully built before the clear. A parse error in any item
                    // therefore throws before this point and keeps the old contents.
                    if (mDrugList == null) {
                        mDrugList = new ArrayList<Drug>();
                    }
                    mDrugList.clear();
                    mDrugList.addAll(tempDatas);
                    // The adapter refresh goes through MyHandler, which was created in onCreate
                    // and so runs on the main looper.
                    handler.sendEmptyMessage(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (TextUtils.equals(url, "https://m.clinic.example/gateway/deleteCommonPrescription.action")) {
            rlLoading.setVisibility(View.GONE);
            try {
                JSONObject obj = new JSONObject(response);
                String errorCode = obj.getString("errorCode");
                // On ACK the server's message is shown and the stored position is returned so the
                // caller can drop that row. A non-ACK reply only hides the loading view.
                if (TextUtils.equals("ACK", errorCode)) {
                    Toast.makeText(PrescribeCommonDetailActivity.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("position", position);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(String url) {
        /*************************************
         * 网络操作失败，做出对应反应
         ************************************/
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/getPrescriptionDetail.action")) {
            // A failed request only logs and hides the loading view. The user sees no message and
            // the list keeps its previous contents.
            Log.e("获取处方药品明细返回值", "失败");
            rlLoading.setVisibility(View.GONE);
        } else if (TextUtils.equals(url, "https://m.clinic.example/gateway/deleteCommonPrescription.action")) {
            Log.e("删除常用方", "失败");
            rlLoading.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新ListView
     */
    private void refreshListView() {
        // Redraws from mDrugList, which onSuccess has already refilled.
        mAdapter.notifyDataSetChanged();
    }
}
