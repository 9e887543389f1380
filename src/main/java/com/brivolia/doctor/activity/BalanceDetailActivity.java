/*
 * Shows the logged-in doctor's balance log as a paged pull-to-refresh list. onCreate loads the
 * first page. GetDetailTask posts the account, page size, page number and optional type filter to
 * the gateway on a background thread. Its onPostExecute then either replaces the list (refreshMode
 * 1) or appends to it (refreshMode 2) and signals MyHandler, whose refreshListView advances
 * pageNumber and redraws. Pull-down and a newly chosen filter both reset to page 1 before loading,
 * while pull-up loads the next page as long as pageNumber does not exceed totalPages; the pull
 * listeners ignore gestures while isLoading is set.
 */
package com.brivolia.doctor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.refactor.core.util.LogUtils;
import com.brivolia.model.BalanceDetail;
import com.brivolia.model.BalanceDetailList;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.MyTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class BalanceDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = BalanceDetailActivity.class.getSimpleName();
    private Context context;
    private ImageView backIV;
    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;
    private DetailAdapter mAdapter;
    /**
     * DetailAdapter holds this same list, so the task's clear/addAll followed by
     * notifyDataSetChanged is what changes the visible rows.
     */
    private List<BalanceDetail> detailList = new ArrayList<>();

    private String accountNo;
    private BalanceDetailList balanceListEntity;

    /**
     * Rows requested per page, sent as the pageSize parameter.
     */
    private int pageSize = 10;

    /**
     * 1-based number of the next page to request. It is raised only in refreshListView, after a
     * page arrives with at least one row, so an empty or failed response makes the next pull-up
     * ask for the same page again.
     */
    private int pageNumber = 1;
    /**
     * Both totals are copied from each ACK response inside doInBackground; totalPages is the upper
     * bound for pull-up loading.
     */
    private int totalCount;
    private int totalPages;
    /**
     * 1 makes onPostExecute replace the list with the new page and 2 makes it append; pull-up sets
     * 2 and resetLoadParams sets 1.
     */
    private int refreshMode = 1;

    /**
     * Set before each load starts and cleared in onPostExecute; the pull listeners return early
     * while it is true.
     */
    private boolean isLoading;

    /**
     * "-1" means no filter, and doInBackground then leaves out balanceLogsType; onActivityResult
     * sets the other values "1" to "4".
     */
    private String filterType = "-1";//明细类型 收支

    /**
     * Request code for the filter picker; onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_SELECT_FILTER_TYPE = 2309;

    private SharedPreferences sharedata;

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;

    private MyHandler handler;
    private GetDetailTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_balance_detail);

        ButterKnife.bind(this);

        context = BalanceDetailActivity.this;
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Sent as fromAccountNo; it is the empty string when no login name is stored.
        accountNo = sharedata.getString("loginname", "");
        handler = new MyHandler(BalanceDetailActivity.this);

        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        backIV = (ImageView) findViewById(R.id.toback);
        backIV.setOnClickListener(this);

        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);

        // BOTH enables pull-down (reload from page 1) and pull-up (next page).
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Subtracts one, treating position 0 as a row ahead of the data; an index
                    // outside the list throws, is caught below, and the click does nothing.
                    BalanceDetail detail = detailList.get(position - 1);
                    if (detail != null) {
                        // Only rows with a detail URL open; the relative URL is appended to the
                        // site host and shown in WebViewActivity with sharing turned off.
                        if (!TextUtils.isEmpty(detail.getDetailUrl())) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("pageUrl", "https://m.clinic.example" + detail.getDetailUrl());
                            intent.putExtra("needShare", false);
                            context.startActivity(intent);
                        }
                   }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Pull-down does nothing while a load is in flight; otherwise it empties the list
                // and requests page 1.
                if (isLoading) return;
                isLoading = true;
                resetLoadParams();
                loadBalanceDetail();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {

                if (isLoading) return;
                // Append mode is set even when no further page gets loaded.
                refreshMode = 2;
                // Example: with totalPages 3, once pages 1 to 3 have arrived pageNumber is 4, so
                // this test fails and only the refresh animation is ended.
                if (pageNumber <= totalPages) {
                    isLoading = true;
                    loadBalanceDetail();
                } else {
                    Log.d("总大小", "" + detailList.size());
                    // The end of the refresh goes through MyHandler's message 4, which calls
                    // onRefreshComplete one second later.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });
        //判断网络状况
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
            isLoading = true;
            loadBalanceDetail();
        }
    }

    /**
     * Returns to page 1 in replace mode and empties the list at once, so the old rows vanish
     * before the new page arrives.
     */
    private void resetLoadParams() {
        pageNumber = 1;
        refreshMode = 1;
        detailList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each load needs a new GetDetailTask because an AsyncTask instance can execute only once; the
     * field keeps it so that a filter change can cancel it.
     */
    private void loadBalanceDetail() {
        task = new GetDetailTask();//发送异步请求
        task.execute(detailList.size());
    }

    /**
     * Keeps the four row TextViews in the row view's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView name;
        TextView time;
        TextView price;
        TextView balance;
    }

    @SuppressLint("InflateParams")
    private class DetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private List<BalanceDetail> balanceList;

        /**
         * Stores the activity's detailList reference itself, so changes made to that list appear
         * after notifyDataSetChanged.
         */
        DetailAdapter(Context context, List<BalanceDetail> balanceList) {
            inflater = LayoutInflater.from(context);
            this.balanceList = balanceList;
        }

        @Override
        public int getCount() {

            if (null != balanceList) {
                return balanceList.size();
            } else {
                return 0;
            }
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
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.adapter_balance_detail, null);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.balance_detail_name);
                holder.time = (TextView) convertView.findViewById(R.id.balance_detail_time);
                holder.price = (TextView) convertView.findViewById(R.id.balance_detail_amount);
                holder.balance = (TextView) convertView.findViewById(R.id.balance_detail_balance);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BalanceDetail detail = balanceList.get(position);

            if (detail != null) {
                holder.name.setText(detail.getName());
                holder.time.setText(detail.getOptDate());

                String flag = "";

                // "add" rows get a plus sign and the green color, "minus" rows get a minus sign
                // and the cancel color, and any other type gets no sign.
                if (detail.getOptType().equals("add")) {
                    flag = "+";
                    holder.price.setTextColor(getResources().getColor(R.color.green_default));
                } else if (detail.getOptType().equals("minus")) {
                    holder.price.setTextColor(getResources().getColor(R.color.popup_cancel_color));
                    flag = "-";
                }

                String priceStr = detail.getPrice();
                String blance = detail.getAccountBalance();

                // Both amounts are cut by sub to at most two decimals, not rounded.
                priceStr = sub(priceStr);
                blance = sub(blance);

                holder.price.setText(flag + priceStr);
                holder.balance.setText("余额：" + blance);

				// Rows without a detail URL are disabled, which matches the item click listener
				// ignoring them.
				if(TextUtils.isEmpty(detail.getDetailUrl())){
                    convertView.setEnabled(false);
                }

            }

            return convertView;
        }
    }

    /**
     * Truncates a decimal string to at most two digits after its first dot, with no rounding.
     * Example: "12.3456" has its dot at 2 and length 7; 7 - 2 = 5 > 2, so it becomes substring(0,
     * 5) = "12.34". "12.3" (4 - 2 = 2) and "12" come back unchanged.
     */
    public String sub(String s) {

        if (s.contains(".")) {
            int pos = s.indexOf(".");
            if (s.length() - pos > 2) {
                s = s.substring(0, pos + 3);
            }
        }

        return s;

    }

    /**
     * Ends the pull-to-refresh animation; it is reached through handler message 4.
     */
    private void closeLoadingRL() {
        mListView.onRefreshComplete();
    }

    /**
     * 刷新ListView
     */
    private void refreshListView() {

        // Runs on the main thread through message 1, after onPostExecute has added a non-empty
        // page; raising pageNumber here is what moves pull-up on to the next page.
        synchronized (detailList) {
            pageNumber++;
            emptyRL.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showEmptyRL() {
        emptyRL.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, and it closes the activity.
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;

            default:
                break;
        }
    }

    @OnClick(R.id.filter)
    public void onTriggerFilterEvent() {
        ArrayList<String> content = new ArrayList<>();
        content.add("平台奖励");
        content.add("付费收听");
        content.add("医药处方");
        content.add("支出");
        content.add("全部");

        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", content);
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_FILTER_TYPE);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker that returns no intent changes nothing.
        if (data == null) return;
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_FILTER_TYPE) {
            String select = data.getStringExtra("content");
            if (select == null) {
                filterType = "-1";
            }
            // The label is first matched to its position in the list built by
            // onTriggerFilterEvent, then that position to a server code: positions 0 to 3 become
            // "1" to "4" and position 4 becomes "-1". An unknown label leaves index at -1 and
            // filterType unchanged, but the list still reloads.
            int index = -1;
            if (select != null) {
                switch (select) {
                    case "平台奖励":
                        index = 0;
                        break;
                    case "付费收听":
                        index = 1;
                        break;
                    case "医药处方":
                        index = 2;
                        break;
                    case "支出":
                        index = 3;
                        break;
                    case "全部":
                        index = 4;
                        break;
                }
            }

            switch (index) {
                case 0:
                    filterType = "1";
                    break;
                case 1:
                    filterType = "2";
                    break;
                case 2:
                    filterType = "3";
                    break;
                case 3:
                    filterType = "4";
                    break;
                case 4:
                    filterType = "-1";
                    break;
            }

            // Changing the filter always reloads from page 1. A request still running is
            // cancelled, so its old-filter rows never reach the list.
            if (isLoading) task.cancel(true);
            // A cancelled AsyncTask skips onPostExecute, so only the new task will clear this
            // flag.
            isLoading = true;
            resetLoadParams();
            loadBalanceDetail();
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive. A
     * message that arrives after the activity is collected is dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<BalanceDetailActivity> mActivity;

        MyHandler(BalanceDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BalanceDetailActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            // 1 redraws after a new page, 2 shows the empty view, and 4 ends the refresh
            // animation.
            switch (msg.what) {
                case 1:
                    activity.refreshListView();
                    break;

                case 2:
                    activity.showEmptyRL();
                    break;
                case 4:
                    activity.closeLoadingRL();
                    break;
            }
        }
    }

    /**
     * 异步任务获取明细列表
     */
    private class GetDetailTask extends AsyncTask<Integer, Void, ArrayList<BalanceDetail>> {


        @Override
        protected void onPreExecute() {
            Log.d("重新加载", "重新加载");
            Log.d("pageNumber", pageNumber + "");
            super.onPreExecute();
        }

        @Override
        protected ArrayList<BalanceDetail> doInBackground(Integer... params) {

            try {

                Map<String, String> map = new HashMap<>();

                map.put("fromAccountNo", accountNo);
                map.put("pageSize", pageSize + "");
                map.put("pageNumber", pageNumber + "");
                // Without a filter, the balanceLogsType parameter is left out entirely.
                if (!filterType.equals("-1")) {
                    map.put("balanceLogsType", filterType);
                }

                String URL = "https://m.clinic.example/gateway/getDoctorBalanceLogs.action";
                String response = WebRequestUtils.getInstance(BalanceDetailActivity.this.getApplicationContext()).synPost(URL, map);

                if (response != null) {
                    Log.d("收到明细列表", response);
                    Gson gson = new Gson();
                    balanceListEntity = gson.fromJson(response, BalanceDetailList.class);

                    if (balanceListEntity != null) {

                        // Only an ACK error code counts as success, and the totals are updated
                        // only then.
                        if (balanceListEntity.getErrorCode() != null && balanceListEntity.getErrorCode().equals("ACK")) {
                            totalCount = balanceListEntity.getTotalCount();
                            totalPages = balanceListEntity.getTotalPages();
                            LogUtils.LOGD(TAG, String.format("当前类型 %s 总数 %s 总页数 %s", filterType, totalCount, totalPages));

                            ArrayList<BalanceDetail> listDetail = balanceListEntity.getBalanceLogs();
                            if (listDetail.size() > 0) {
                                return listDetail;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<BalanceDetail> result) {

            // Cleared before the result checks, so a failed or empty page still lets the next pull
            // start a load.
            isLoading = false;

            if (result != null && result.size() > 0) {

                // In replace mode any rows already present are dropped before the new page is
                // added.
                if (refreshMode == 1) {
                    detailList.clear();
                }

                detailList.addAll(result);
                // The redraw and the pageNumber increment happen in refreshListView, through the
                // handler message.
                handler.sendEmptyMessage(1);

            }

            // Ends the pull animation whether or not any rows arrived.
            mListView.onRefreshComplete();
        }
    }
}
