/*
 * Shows a doctor's message templates in two groups, switched by two radio buttons, and lets a row
 * be deleted by tapping its right-hand part. On creation it reads the login name from the "data"
 * preferences and posts a fetch request. The shared onSuccess callback tells replies apart by
 * request URL. It splits the returned templates into groupId1List and groupId2List by groupId,
 * then copies the list matching status into mData, which the adapter reads directly. The title's
 * add control opens NameEditActivity for the current group, and a RESULT_OK return triggers a full
 * refetch.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.model.MsgTemplateMemberBean;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.SwipeListView;
import com.brivolia.view.TitleImageView;
import com.brivolia.view.TitleSideTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the radio listener and the web request callback, so one onSuccess/onFailure pair
 * serves both the fetch and the delete request.
 */
public class MessageGroupActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        WebRequestUtils.CallBack<String>{

    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    /**
     * The click attribute names the click(View) method below, which dispatches on the view id.
     */
    @ViewInject(click = "click", id = R.id.toback) //定义标题栏控件型变量
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.detail_tv) //定义标题栏控件型变量
    private TitleSideTextView tstAdd;

    private boolean isLoading=false;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    /**
     * Per-group caches filled from the last fetch; mData is always rebuilt from one of them rather
     * than fetched again.
     */
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> groupId1List; // 快捷回复
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> groupId2List; // 问诊
    /**
     * Same list object the adapter holds, so it must be cleared and refilled in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> mData;

    private SwipeListView lvMsgTemp;
    private RadioButton radio0, radio1;
    private MsgTemplateAdapter mAdapter;

    /**
     * Takes 1 or 2, the same values as a template's groupId, and is passed on as the groupId extra
     * when adding a template.
     */
    private int status=1; // 当前处于哪一组,默认为快捷回复

    /**
     * What 1 rebuilds mData from the cached list for the current status, while what 3 only
     * redraws; onCheckedChanged posts message 1, so the rebuild runs after the listener returns.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1: // status改变时
                    mData.clear();
                    if(status==1){
                        mData.addAll(groupId1List);
                    } else if(status==2){
                        mData.addAll(groupId2List);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_messagegroup);
        sharedata=getSharedPreferences("data",MODE_PRIVATE);
        doctorAccountNo =sharedata.getString("loginname","");
        // The lists are created before init because initView hands mData to the adapter and the
        // fetch callback fills all three.
        mData=new ArrayList<MsgTemplateMemberBean.TemplatesBean>();
        groupId1List=new ArrayList<MsgTemplateMemberBean.TemplatesBean>();
        groupId2List=new ArrayList<MsgTemplateMemberBean.TemplatesBean>();
        init();
    }

    private void init() {
        initView();
        getMsgTempById();
    }

    public void initView(){
        lvMsgTemp=(SwipeListView)findViewById(R.id.listview);
        radio0=(RadioButton)findViewById(R.id.radio0);
        radio1=(RadioButton)findViewById(R.id.radio1);
        radio0.setOnCheckedChangeListener(this);
        radio1.setOnCheckedChangeListener(this);
        // Position indexes both mData and the current group's list, because mData is a copy of
        // that list in the same order; removing from both keeps them aligned.
        mAdapter=new MsgTemplateAdapter(mData, new onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                MsgTemplateMemberBean.TemplatesBean bean=mData.get(position);
                if(bean!=null){
                    // A doctorId of -1 marks a template the toast reports as not deletable, so
                    // nothing is removed or sent.
                    if(bean.getDoctorId()==-1){
                        Toast.makeText(MessageGroupActivity.this,"该快捷回复不可以删除",Toast.LENGTH_SHORT).show();
                    } else{
                        lvMsgTemp.deleteItem((View) v.getParent());
                        mData.remove(position);
                        if(status==1){
                            groupId1List.remove(position);
                        } else if(status==2){
                            groupId2List.remove(position);
                        }
                        mAdapter.notifyDataSetChanged();
                        // The request is sent after the row is removed locally, so the list
                        // updates without waiting for the server.
                        deleteMsgTempById(bean.getTemplateId(),position);
                    }
                }
            }
        });
        lvMsgTemp.setAdapter(mAdapter);
        Log.e("log",lvMsgTemp==null?"yes":"no");
    }

    public void click(View view){
        switch (view.getId()){
            case R.id.toback:
                finish();
                break;
            case R.id.detail_tv:
                // The current status preselects the group in the editor; request code 1 is what
                // onActivityResult matches.
                Intent intent = new Intent(this, NameEditActivity.class);
                intent.putExtra("groupId", status);
                intent.putExtra("isMsgTemplate",true);
                intent.putExtra("title","新增回复");
                startActivityForResult(intent,1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful add refetches the whole set instead of inserting locally, so the list shows
        // the server's order and ids.
        if(resultCode==RESULT_OK&&requestCode==1){
            rlLoading.setVisibility(View.VISIBLE);
            getMsgTempById();
        }
    }

    /**
     * Both radio buttons report here; each branch restyles its own button, and the checked branch
     * also clears the other's indicator and text color before the list is switched.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.radio0:
                if (isChecked) {
                    selectIV1.setBackgroundColor(getResources().getColor(R.color.green_default));
                    radio0.setTextColor(getResources().getColor(R.color.green_default));
                    Log.e("按键0被按下","按键0被按下");
                    // Setting status before posting message 1 makes the handler copy the newly
                    // chosen group.
                    status=1;
                    handler.sendEmptyMessage(1);
                    selectIV2.setBackgroundColor(0x00000000);
                    radio1.setTextColor(getResources().getColor(R.color.news_title_color));
                } else {
                    selectIV1.setBackgroundColor(0x00000000);
                    radio0.setTextColor(getResources().getColor(R.color.news_title_color));
                }
                break;
            case R.id.radio1:
                if (isChecked) {
                    selectIV2.setBackgroundColor(getResources().getColor(R.color.green_default));
                    radio1.setTextColor(getResources().getColor(R.color.green_default));
                    selectIV1.setBackgroundColor(0x00000000);
                    radio0.setTextColor(getResources().getColor(R.color.news_title_color));
                    Log.e("按键1被按下","按键1被按下");
                    status=2;
                    handler.sendEmptyMessage(1);
                } else {
                    selectIV2.setBackgroundColor(0x00000000);
                    radio1.setTextColor(getResources().getColor(R.color.news_title_color));
                }
                break;
            default:break;
        }
    }

    /**
     * 删除快捷回复
     * @param templateId
     * @param position
     */
    private void deleteMsgTempById(int templateId,int position){
        Map<String,String> paramMap = new HashMap<>();
        // The int id is sent as a string because every request parameter is a String.
        paramMap.put("templateId",templateId + "");
        paramMap.put("doctorAccountNo",doctorAccountNo);
        // The reply comes back through onSuccess/onFailure of this activity, which match on the
        // request URL.
        WebRequestUtils.getInstance(getApplicationContext())
                .asynPost("https://m.clinic.example/gateway/delDoctorMsgTemplates.action",
                        paramMap, MessageGroupActivity.this);
    }

    private void getMsgTempById (){
        // The overlay is hidden again only by the fetch branches of onSuccess and onFailure.
        rlLoading.setVisibility(View.VISIBLE);
        Map<String,String> paramMap = new HashMap<>();
        paramMap.put("doctorAccountNo",doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext())
                .asynPost("https://m.clinic.example/gateway/getDoctorMsgTemplates.action",
                        paramMap,MessageGroupActivity.this);
    }

    @Override
    public void onSuccess(String url, String result) {
        // The delete reply's JSON "message" field is shown as a toast in both branches; a body
        // that is not JSON is only printed.
        if(TextUtils.equals(url,"https://m.clinic.example/gateway/delDoctorMsgTemplates.action")){
            Log.e("删除快捷回复返回值",result);
        try {
            JSONObject jsonObject=new JSONObject(result);
            if(TextUtils.equals("ACK", jsonObject.getString("message"))){
                Toast.makeText(MessageGroupActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            } else{
                Toast.makeText(MessageGroupActivity.this,jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        } else if (TextUtils.equals(url,"https://m.clinic.example/gateway/getDoctorMsgTemplates.action")){
            Log.e("获取快捷回复",result);
            rlLoading.setVisibility(View.GONE);
            isLoading=false;
            // All three lists are cleared before parsing so that a refetch replaces the data
            // instead of appending. For example, groupIds [1, 2, 1] with status 2 give
            // groupId1List two items, groupId2List one item and mData that one item.
            mData.clear();
            groupId1List.clear();
            groupId2List.clear();
            Gson gson = new Gson();
            MsgTemplateMemberBean tempBean = gson.fromJson(result, MsgTemplateMemberBean.class);
            // Templates whose groupId is neither 1 nor 2 are dropped and never shown.
            for (MsgTemplateMemberBean.TemplatesBean bean : tempBean.getTemplates()) {
                int id = bean.getGroupId();
                if (id == 1)
                    groupId1List.add(bean);
                else if (id==2)
                    groupId2List.add(bean);
            }
            if (status == 1)
                mData.addAll(groupId1List);
            else if (status == 2)
                mData.addAll(groupId2List);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailure(String url) {
        // Only the fetch request clears the loading overlay here; a failed delete takes no action
        // on this path.
        if (TextUtils.equals(url,"https://m.clinic.example/gateway/getDoctorMsgTemplates.action")){
            rlLoading.setVisibility(View.GONE);
            isLoading=false;
        }
    }

    @Override
    public void onLoading(long total, long pos) {

    }


    /**
     * Stores the caller's list reference rather than a copy, so the activity's changes show up
     * after notifyDataSetChanged.
     */
    class MsgTemplateAdapter extends BaseAdapter {
        private List<MsgTemplateMemberBean.TemplatesBean> mData;
        private onRightItemClickListener mListener;

        public MsgTemplateAdapter(ArrayList<MsgTemplateMemberBean.TemplatesBean> mData, onRightItemClickListener mListener) {
            this.mData = mData;
            this.mListener = mListener;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public MsgTemplateMemberBean.TemplatesBean getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position, so ids shift when a row above is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled convertView already carries its ViewHolder in the tag, which saves
            // repeated findViewById calls.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(parent.getContext(), R.layout.adapter_msgtemplate,
                        null);
                holder.tvContent = (TextView) convertView
                        .findViewById(R.id.tv_content);
                holder.item_right = (RelativeLayout) convertView
                        .findViewById(R.id.item_right);
                holder.item_left = (RelativeLayout) convertView
                        .findViewById(R.id.item_left);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The layout params are reapplied on every bind: the left part fills the row, and the
            // right part is fixed at 130 pixels wide.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_left.setLayoutParams(params);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(130,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_right.setLayoutParams(params1);
            // The listener is recreated on each bind so that the captured position belongs to the
            // row the recycled view now shows.
            holder.item_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRightItemClick(v, position);
                    }
                }
            });
            MsgTemplateMemberBean.TemplatesBean item = getItem(position);
            if (item != null) {
                // 将数据设置到自定义条目的控件中
                holder.tvContent.setText(item.getContent());
            }
            return convertView;
        }

        private class ViewHolder {
            TextView tvContent;
            RelativeLayout item_left;
            RelativeLayout item_right;
        }
    }

    /**
     * Reports taps on a row's right-hand part with the tapped view and the row position in the
     * adapter's list.
     */
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }
}
