/*
 * Shows the logged-in doctor's received comments as a paged list that loads more when pulled up
 * from the end. The account number comes from the "data" preferences. GetCommentsThread posts it
 * with the current page number and page size, then parses the JSON reply. It hands the parsed list
 * to the main-thread handler, which appends it and refreshes the adapter. myPageNumber, totalPages
 * and isLoading are shared between the worker thread and the UI thread. The first page is
 * requested in onCreate only when the network is available.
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivolia.application.MyApplication;
import com.brivolia.model.CommentBean;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.WebRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 显示医生收到的评论
 */
public class CommentsActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private String accountNo;
	private ImageView backIV;
	@ViewInject(id=R.id.listview)
	private PullToRefreshListView mListView;
	@ViewInject(id=R.id.empty_rl)
	private RelativeLayout emptyRL;

	private List<CommentBean> detailList;
	private DetailAdapter mAdapter;

	private int pageSize;// 每页显示的条目数
	private boolean isLoading;// 是否正在刷新
	/**
	 * Declared as a flag for a finished list. totalPages is what actually limits paging in
	 * onPullUpToRefresh.
	 */
	private boolean allLoaded; // 是否全部加载了
	private int totalPages = 0; // 总页数
	private int myPageNumber = 1; // 当前页
	private int pageNumbers = 1; // 页数
	private int totalCount = 0; // 总数
	private SharedPreferences sharedata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_comments);

		context = CommentsActivity.this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// An empty account number is used when no login name is stored.
		accountNo = sharedata.getString("loginname", "");

		pageSize = 20;
		isLoading = false;
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		detailList = new ArrayList<CommentBean>();
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (detailList != null) {
					detailList.size();
				}
			}
		});

		// Only pulling from the end is enabled, so the pull-down callback below is never
		// triggered.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				// The page number is advanced before the check. With totalPages 3 and myPageNumber
				// 3, it becomes 4, no request is made, and message 4 is sent after one second. The
				// handler ends the refresh spinner for every message, so message 4 does only that.
				myPageNumber++;
				if (myPageNumber <= totalPages) {
					isLoading = true;
					new GetCommentsThread().start();
				} else {
					Log.e("总大小", detailList.size() + "");
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}
			}
		});

		// isLoading stops a second first-page request. It is cleared by the worker thread when its
		// request ends.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			if (isLoading == false) {
				isLoading = true;
				new GetCommentsThread().start();
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for request 27 is passed straight up to this activity's caller.
		if (requestCode == 27 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	class ViewHolder {
		TextView nicknameTV;
		ImageView picIV;
		TextView dateTV;
		TextView orderStatusTV;

		ImageView startIV1;
		ImageView startIV2;
		ImageView startIV3;
		ImageView startIV4;
		ImageView startIV5;

		TextView rateTV;
		TextView commentTV;
	}

	/**
	 * 显示评论列表信息
	 */
	private class DetailAdapter extends BaseAdapter {

		private List<CommentBean> commentList;
		private LayoutInflater inflater;

		DetailAdapter(Context ctx, List<CommentBean> outputs) {
			inflater = LayoutInflater.from(ctx);
			commentList = outputs;
		}

		@Override
		public int getCount() {
			if (commentList != null) {
				return commentList.size();
			} else {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// New rows are inflated once and their child views are cached in a ViewHolder tag.
				// Recycled rows reuse the cached views.
				convertView = inflater.inflate(R.layout.adapter_commens, null);
				holder = new ViewHolder();
				
				holder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
				holder.rateTV = (TextView) convertView.findViewById(R.id.rate_tv);
				holder.commentTV = (TextView) convertView.findViewById(R.id.comment_tv);
				
				holder.startIV1 = (ImageView) convertView.findViewById(R.id.iv_star1);
				holder.startIV2 = (ImageView) convertView.findViewById(R.id.iv_star2);
				holder.startIV3 = (ImageView) convertView.findViewById(R.id.iv_star3);
				holder.startIV4 = (ImageView) convertView.findViewById(R.id.iv_star4);
				holder.startIV5 = (ImageView) convertView.findViewById(R.id.iv_star5);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CommentBean info = commentList.get(position);

			// createdOn must have at least ten characters, or substring throws. Only its first ten
			// characters are shown.
			holder.dateTV.setText(info.getCreatedOn().substring(0, 10));
			holder.rateTV.setText(info.getRate() + "分");
			holder.commentTV.setText(info.getContent());
			// 复用的行先点亮全部星, 再按分数置灰
			holder.startIV1.setImageResource(R.drawable.selected_green);
			holder.startIV2.setImageResource(R.drawable.selected_green);
			holder.startIV3.setImageResource(R.drawable.selected_green);
			holder.startIV4.setImageResource(R.drawable.selected_green);
			holder.startIV5.setImageResource(R.drawable.selected_green);
			// Stars are greyed from the fifth down. A rate of 3 greys stars 4 and 5 and leaves
			// three lit. A rate below 0 matches no branch and keeps all five lit.
			if (info.getRate() >= 5) { // 满星
			} else if (info.getRate() >= 4) {
				holder.startIV5.setImageResource(R.drawable.icon_xingxing);
			} else if (info.getRate() >= 3) {
				holder.startIV5.setImageResource(R.drawable.icon_xingxing);
				holder.startIV4.setImageResource(R.drawable.icon_xingxing);
			} else if (info.getRate() >= 2) {
				holder.startIV5.setImageResource(R.drawable.icon_xingxing);
				holder.startIV4.setImageResource(R.drawable.icon_xingxing);
				holder.startIV3.setImageResource(R.drawable.icon_xingxing);
			} else if (info.getRate() >= 1) {
				holder.startIV5.setImageResource(R.drawable.icon_xingxing);
				holder.startIV4.setImageResource(R.drawable.icon_xingxing);
				holder.startIV3.setImageResource(R.drawable.icon_xingxing);
				holder.startIV2.setImageResource(R.drawable.icon_xingxing);
			} else if (info.getRate() >= 0) {
				holder.startIV5.setImageResource(R.drawable.icon_xingxing);
				holder.startIV4.setImageResource(R.drawable.icon_xingxing);
				holder.startIV3.setImageResource(R.drawable.icon_xingxing);
				holder.startIV2.setImageResource(R.drawable.icon_xingxing);
				holder.startIV1.setImageResource(R.drawable.icon_xingxing);
			}

			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * 获取评论列表信息
	 */
	private class GetCommentsThread extends Thread {
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", accountNo);
				// The patient account is sent empty. The doctor account and paging values come
				// from the activity's fields.
				map.put("patientAccountNo", "");
				map.put("pageNumber", "" + myPageNumber);
				map.put("pageSize", "" + pageSize);

				String result = WebRequestUtils
						.getInstance(getApplicationContext()).synPost(
								"https://m.clinic.example/gateway/getDoctorComments.action", map);
				// A null reply skips parsing but still clears isLoading below.
				if (result != null) {
					Log.e("收到明细列表", result);
					try {
						JSONObject jo = new JSONObject(result);
						if (jo != null) {
							if (jo.has("errorCode")) {
								String status = jo.getString("errorCode");
								if (TextUtils.equals("ACK", status)) {
									// totalCount and totalPages are overwritten on each successful
									// reply. totalPages is what onPullUpToRefresh compares the
									// next page against.
									if (jo.has("totalCount")) {
										totalCount = jo.getInt("totalCount");
									}
									if (jo.has("totalPages")) {
										totalPages = jo.getInt("totalPages");
									}

									if (jo.has("reports")) {
										String reports = jo.getString("reports");
										Log.e("评论列表", reports);
										
										Gson gson = new Gson();
										// The "reports" value is a JSON array string decoded into
										// CommentBean objects through a TypeToken.
										List<CommentBean> list = gson
												.fromJson(
														reports,
														new TypeToken<List<CommentBean>>() {
														}.getType());
										// pageNumbers is only set at its declaration, so each
										// parsed page goes to message 1 with the list as its
										// object.
										if (pageNumbers > 1) {
											mListView.onRefreshComplete();
											handler.sendEmptyMessage(2);
										} else {
											handler.obtainMessage(1, list).sendToTarget();
										}
									}
								} else if (TextUtils.equals("FAI", status)) {
									if (jo.has("message")) {
										final String message = jo.getString("message");
										// Toast 需在主线程显示
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														CommentsActivity.this,
														message,
														Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// isLoading is cleared on both the normal path and the exception path, so another
				// load can start.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message first ends the pull-to-refresh animation, whatever its code.
			mListView.onRefreshComplete();
			Log.e("数据大小", "" + detailList.size());
			switch (msg.what) {
			case 1: // 第一页加载完毕
				// Appends rather than replaces, so each page adds to the list already shown, and
				// the empty view is hidden.
				synchronized (detailList) {
					detailList.addAll((List<CommentBean>) msg.obj);
					emptyRL.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 2: // 非第一页加载完毕
				emptyRL.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}
}
