/*
 * Lists the logged-in doctor's prescriptions across all patients, twenty at a time, and loads the
 * next page on a pull-up. The account number comes from the "data" preferences. onCreate binds
 * DetailAdapter to detailList and, when the network is available, starts GetHistoryThread for page
 * 1. The worker thread posts to MyHandler on the main thread: message 1 appends a page, 2 shows
 * the empty view, and 4 steps the page counter back and stops the refresh indicator. totalPages
 * and myPageNumber are shared by the thread, the handler and the pull listener, and decide whether
 * another page is requested. Tapping a row copies its details into a Prescription and opens
 * PrescribeHistoryDetailActivity.
 */
package com.brivolia.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivolia.application.MyApplication;
import com.brivolia.model.PrescribeDetail;
import com.brivolia.model.PrescribeDetailList;
import com.brivolia.model.Prescription;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class PrescriptionHistoryActivity extends BaseActivity implements
        View.OnClickListener {

    private Context context;

    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;

    private Intent intent;

    private ImageView backIV;

    private List<PrescribeDetail> detailList;

    private SharedPreferences sharedata;

    /**
     * The most recently parsed response. It is written and read only inside GetHistoryThread.
     */
    private PrescribeDetailList prescriptionDetailList;

    private DetailAdapter mAdapter;

    private int pageNumber;

    private int pageSize;

    private String accountNo;

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;

    private MyHandler handler;

    /**
     * 总页数，初始值为0
     */
    private int totalPages = 0;

    /**
     * The page the next request sends. It starts at 1, is raised by each pull-up and is lowered by
     * message 4.
     */
    private int myPageNumber = 1;

    private boolean allLoaded;

    /**
     * Set before a load starts and cleared by the worker thread when it ends; onCreate checks it
     * before the first load.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prescription_history);
        intent = getIntent();
        context = this;
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // When no login name is stored, the empty default is sent as the doctor account number.
        accountNo = sharedata.getString("loginname", "");
        pageNumber = 1;
        pageSize = 20;
        isLoading = false;
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        backIV = (ImageView) findViewById(R.id.toback);
        backIV.setOnClickListener(this);
        detailList = new ArrayList<PrescribeDetail>();
        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // PullToRefreshListView puts its own header row at position 0, so while the list
                // has entries the position is shifted down by one; tapping position 3 reads
                // detailList index 2.
                int detailPosition = position;
                if (detailList != null && detailList.size() > 0)
                    detailPosition = position - 1;
                PrescribeDetail detail = detailList.get(detailPosition);
                if (detail != null) {
                    Prescription prescription = new Prescription();
                    prescription.setPatientAccountNo(detail
                            .getPatientAccountNo());
                    prescription.setDrugType(detail.getDrugType());
                    prescription.setProcessingWay(detail.getProcessingWay());
                    prescription.setFullname(detail.getPatientName());
                    prescription.setMobile(detail.getMobile());
                    prescription.setAge(detail.getAge());
                    prescription.setSex(detail.getSex());
                    prescription.setUsage(detail.getUsage());
                    prescription.setDosage(detail.getDosage());
                    prescription.setPrescriptionName("");
                    prescription.setInquiryFee((double) detail.getInquiryFee());
                    prescription.setQty(detail.getQty());
                    prescription.setMemo(detail.getMemo());
                    prescription.setTakeMedicineTime(detail
                            .getTakeMedicineTime());
                    prescription.setDoctorAdvice(detail.getDoctorAdvice());
                    prescription.setItems(detail.getItems());
                    prescription.setDiagnosis(detail.getDiagnosis());
                    prescription.setTotalPrice(detail.getTotalPrice());
                    prescription.setCreatedOn(detail.getCreatedOn());
                    prescription.setPrescriptionId(detail.getPrescriptionId()
                            + "");
                    // Reuses the launching intent, so its extras go along to the detail screen
                    // with the built prescription.
                    intent.putExtra("prescription", prescription);
                    intent.putExtra("isFromAll", true);
                    intent.setClass(PrescriptionHistoryActivity.this,
                            PrescribeHistoryDetailActivity.class);
                    startActivity(intent);

                }
            }
        });
        // Only pulling from the end is enabled, which is why the pull-down callback is empty.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The counter is incremented before the check; message 4 (no page added)
                        // steps it back, so a failed page is asked for again on the next pull.
                        myPageNumber = myPageNumber + 1;
                        // 判断当前要请求的页数是否小于等于总的页数
                        if (myPageNumber <= totalPages) {
                            // Example: with totalPages 3 after page 1, two pulls request pages 2
                            // and 3. The next pull makes myPageNumber 4, which fails the check,
                            // and message 4 brings it back to 3.
                            isLoading = true;
                            GetHistoryThread getDetailThread = new GetHistoryThread();
                            getDetailThread.start();
                        } else {
                            // Message 4 clears the refresh indicator when no further pages exist.
                            mListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handler
                                            .sendEmptyMessage(4);
                                }
                            }, 1000);
                        }
                    }
                });

        // Without a network no load starts and no handler message follows, so the list and the
        // empty view keep their initial state.
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
            isLoading = true;
            showLoadingDialog();
            GetHistoryThread getHistoryThread = new GetHistoryThread();
            getHistoryThread.start();
        }
    }

    /**
     * Used for message 2, which means an ACK response whose page held no entries.
     */
    private void showEmptyRL() {
        hideLoadingDialog();
        emptyRL.setVisibility(View.VISIBLE);
    }

    private void showListView() {
        hideLoadingDialog();
        // MyHandler adds the loaded page to detailList on the main thread just before this, so the
        // adapter is told of each change at once.
        synchronized (detailList) {
            emptyRL.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
        }
    }

    /**
     * Requests page myPageNumber of pageSize entries for this doctor with an empty patient number.
     * It reports through handler: 1 with the page's list, 2 for an ACK with no entries, and 4 for
     * a null reply, a non-ACK code or any exception.
     */
    private class GetHistoryThread extends Thread {
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", accountNo);
                params.put("patientAccountNo", "");
                params.put("pageNumber", myPageNumber + "");
                params.put("pageSize", pageSize + "");
                String detailStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getDoctorPatientPrescriptions.action", params);
                if (detailStr != null) {
                    Gson gson = new Gson();
                    prescriptionDetailList = gson.fromJson(detailStr,
                            PrescribeDetailList.class);
                    if (prescriptionDetailList != null
                            && prescriptionDetailList.getErrorCode() != null
                            && prescriptionDetailList.getErrorCode().equals(
                            "ACK")) {
                        // totalPages is written on this thread and read by the pull listener on
                        // the main thread.
                        totalPages = prescriptionDetailList.getTotalPages();
                        List<PrescribeDetail> getList = prescriptionDetailList.getPatientPrescription();
                        if (getList != null && getList.size() > 0) {
                            handler.obtainMessage(1, getList).sendToTarget();
                        } else {
                            //返回列表为空
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                } else {
                    handler.sendEmptyMessage(4);
                }
                // isLoading is cleared only after the result message has been queued.
                isLoading = false;
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(4);
                isLoading = false;
            }
            super.run();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.toback) {
            finish();
        }
    }

    /**
     * Holds the same list object as detailList, so pages appended by MyHandler appear after
     * notifyDataSetChanged. getItem and getItemId return placeholders, and row taps read
     * detailList directly.
     */
    @SuppressLint("InflateParams")
    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private List<PrescribeDetail> prescriptions;

        DetailAdapter(Context context, List<PrescribeDetail> prescriptions) {
            inflater = LayoutInflater.from(context);
            this.prescriptions = prescriptions;
        }

        @Override
        public int getCount() {
            if (prescriptions != null) {
                return prescriptions.size();
            }
            return 0;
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
                convertView = inflater.inflate(
                        R.layout.adapter_prescribe_history, null);
                holder = new ViewHolder();
                holder.date = (TextView) convertView.findViewById(R.id.date_tv);
                holder.fullName = (TextView) convertView
                        .findViewById(R.id.result_tv);
                holder.type = (TextView) convertView.findViewById(R.id.type_tv);
                holder.amount = (TextView) convertView
                        .findViewById(R.id.amount_tv);
                holder.result = (TextView) convertView
                        .findViewById(R.id.diagious_tv);
                holder.orderStatusTV = (TextView) convertView
                        .findViewById(R.id.order_status_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //获取预览数据
            PrescribeDetail pd = prescriptions.get(position);
            if (pd != null) {
                String dateStr = pd.getCreatedOn();
                // Drops everything from the first space on, so a created-on value that carries a
                // time after a space shows only its date part.
                if (dateStr.contains(" ")) {
                    int spaceIndex = dateStr.indexOf(" ");
                    dateStr = dateStr.substring(0, spaceIndex);
                }
                holder.date.setText(dateStr);
                holder.fullName.setText(pd.getPatientName());
                String result = "诊断：" + pd.getDiagnosis();
                holder.result.setText(result);
                holder.type.setText(pd.getDrugTypeName());
                // Only drug types "ZY" and "KLJ" show a quantity, as qty followed by "剂"; every
                // other type leaves the field blank.
                if (pd.getDrugType().equals("ZY")
                        || pd.getDrugType().equals("KLJ")) {
                    holder.amount.setText(pd.getQty() + "剂");
                } else {
                    holder.amount.setText("");
                }
                holder.orderStatusTV.setText(pd.getDisplayStatusName() != null ? pd.getDisplayStatusName() : "");
            }
            return convertView;
        }
    }

    /**
     * Static, with only a WeakReference to the activity, so messages still queued do not keep a
     * finished activity reachable.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescriptionHistoryActivity> reference;

        MyHandler(PrescriptionHistoryActivity activity) {
            this.reference = new WeakReference<PrescriptionHistoryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescriptionHistoryActivity activity = reference.get();
            switch (msg.what) {
                case 1:
                    // Pages are appended, so page 2's rows land after page 1's.
                    activity.detailList.addAll((List<PrescribeDetail>) msg.obj);
                    activity.showListView();
                    break;
                case 2:
                    activity.showEmptyRL();
                    break;
                case 4:
                    // No page was added (none left, or the request failed)
                    activity.myPageNumber--;
                    // Also closes the dialog opened for the first load when that load fails.
                    activity.hideLoadingDialog();
                    activity.mListView.onRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cached on each row view through setTag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView date;
        TextView fullName;
        TextView type;
        TextView amount;
        TextView result;
        //订单状态标识
        TextView orderStatusTV;
    }
}
