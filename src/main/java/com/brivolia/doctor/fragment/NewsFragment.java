/*
 * Shows a row of article category tabs above a ViewPager that holds one article list page per
 * category. The first time the view is built, the categories come from the JSON cached in shared
 * preferences under "article_catalogs". If nothing is cached, a background thread fetches them,
 * and MyHandler hands the reply back to the main thread. setChannelView parses the JSON and builds
 * the tabs and pages when at least one category was read. Swiping to a page highlights its tab and
 * scrolls it to the centre, and tapping a tab moves the pager.
 */
package com.brivolia.doctor.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivolia.doctor.activity.R;
import com.brivolia.scrollhuadong.BaseTools;
import com.brivolia.scrollhuadong.ChannelItem;
import com.brivolia.scrollhuadong.ColumnHorizontalScrollView;
import com.brivolia.scrollhuadong.NewsFragmentPagerAdapter;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
	private ColumnHorizontalScrollView mColumnHorizontalScrollView;
	LinearLayout mRadioGroup_content;
	private ViewPager mViewPager;
	private LayoutInflater mInflater;

	TextView tv;
	TextView line;
    
	View v;
	/**
	 * On each page change, selectTab records the new index and scrolls the tab row. initTabColumn
	 * then rebuilds every tab so that only the new columnSelectIndex gets the green highlight.
	 */
	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			try {
				mViewPager.setCurrentItem(position);
				selectTab(position);
				initTabColumn();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	/**
	 * Categories in the order the server sent them; index i is tab i (its text view also gets id
	 * i) and page i of fragments.
	 */
	private ArrayList<ChannelItem> userChannelList = new ArrayList<ChannelItem>();
	private int columnSelectIndex = 0;
	private int mScreenWidth = 0;
	/**
	 * Every tab is a fifth of the screen width, e.g. a 1080 px screen gives 216 px tabs.
	 */
	private int mItemWidth = 0;
	private ArrayList<Fragment> fragments = new ArrayList<>();
	/**
	 * Kept after the first inflate so later onCreateView calls return the same tree without
	 * reloading categories.
	 */
	private View viewRoot = null;
	private SharedPreferences   sharedata;
	private Context context;
    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private ImageView     doctorIconIV;
    
    private MyHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The hosting activity, used for shared preferences and by the request thread.
		context = getActivity();
		super.onCreate(savedInstanceState);
		mScreenWidth = BaseTools.getWindowsWidth(getActivity());
		mItemWidth = mScreenWidth / 5;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(viewRoot == null){
			viewRoot = inflater.inflate(R.layout.fragment_news, container, false);
			FinalActivity.initInjectedView(this, viewRoot);
			// Created on the main thread before any fetch starts, so the fetch thread always has a
			// handler to post to and handleMessage runs on the UI thread.
			handler  = new MyHandler(this);
			sharedata = context.getSharedPreferences("data", context.MODE_PRIVATE);

			mInflater = LayoutInflater.from(getActivity());
			mColumnHorizontalScrollView = (ColumnHorizontalScrollView) viewRoot.findViewById(R.id.mColumnHorizontalScrollView);
			mRadioGroup_content = (LinearLayout) viewRoot.findViewById(R.id.mRadioGroup_content);
			mViewPager = (ViewPager) viewRoot.findViewById(R.id.mViewPager);
			if(userChannelList != null && userChannelList.size()>0){
				initMenuAndViewPager();
			}else{
				// The empty default means no cached categories, which triggers the network fetch.
				String catalogsJsonStr = sharedata.getString("article_catalogs","");
				if(TextUtils.isEmpty(catalogsJsonStr)){
					new GetArticleCatalogsThread().start();
				}else{
					setChannelView(catalogsJsonStr);
				}
			}
		}
		return viewRoot;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Expects an object whose "errorCode" is "ACK" and whose "catalogs" array holds one JSON
	 * object per category, each read by Gson into a ChannelItem. Items are appended to
	 * userChannelList, not replaced. A missing key or bad JSON is caught and printed, and tabs and
	 * pages are built only when the list ends up non-empty.
	 */
	private void setChannelView(String catalogsJsonStr) {
		boolean success = false;
		if(!TextUtils.isEmpty(catalogsJsonStr)){
			try {
				JSONObject json = new JSONObject(catalogsJsonStr);
				String errorCode = json.getString("errorCode");
				if(errorCode != null && errorCode.equals("ACK")){
					JSONArray catalogsArray = json.getJSONArray("catalogs");
					Gson  gson = new Gson();
					for (int i = 0; i < catalogsArray.length(); i++) {
						ChannelItem catalog= gson.fromJson(catalogsArray.getString(i), ChannelItem.class);
						userChannelList.add(catalog);
					}
					if(userChannelList.size()>0){
						success = true;
					}
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		if(success){
			initMenuAndViewPager();
		}
	}

	private void initMenuAndViewPager() {
		initTabColumn();
		initFragment();
	}

	/**
	 * Rebuilds the tab row from scratch on every call: old children are removed and one freshly
	 * inflated item is added per category at its index. Because the views are new, only the tab at
	 * columnSelectIndex carries the green colour, and all others keep the layout defaults.
	 */
	private void initTabColumn() {
		try {
			mRadioGroup_content.removeAllViews();
			int count = userChannelList.size();
			mColumnHorizontalScrollView.setParam(getActivity(), mScreenWidth, mRadioGroup_content);

			for (int i = 0; i < count; i++) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mItemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				v = mInflater.inflate(R.layout.scroll_menu_item, null);
				tv = (TextView) v.findViewById(R.id.tv);
				line = (TextView) v.findViewById(R.id.line);
				tv.setId(i);
				tv.setText(userChannelList.get(i).getCatalogName());
				if (columnSelectIndex == i) {
					tv.setSelected(true);
					line.setSelected(true);
					line.setBackgroundColor(getResources().getColor(R.color.green_default));
					tv.setTextColor(getResources().getColorStateList(R.color.green_default));
				}
				// The loop index of the clicked child is used as the page number, so tab order
				// must match page order.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
							View localView = mRadioGroup_content.getChildAt(i);
							if (localView != v){
								localView.setSelected(false);
							} else {
								 localView.setSelected(true);
								// When the page actually changes, the pager calls pageListener,
								// which rebuilds the tabs.
								mViewPager.setCurrentItem(i);
							}
						}
					}
				});
				mRadioGroup_content.addView(v, i, params);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pages are created once, one NewsListFragment per category id. Later calls reuse the same
	 * list and only attach a new adapter.
	 */
	private void initFragment() {
		if(fragments.size()<=0){
			fragments.clear();
			int count = userChannelList.size();
			for (int i = 0; i < count; i++) {
				NewsListFragment newsFragment = new NewsListFragment(context,userChannelList.get(i).getCatalogId());
				fragments.add(newsFragment);
			}
		}
		NewsFragmentPagerAdapter adapter = new NewsFragmentPagerAdapter(getFragmentManager(), fragments);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(pageListener);
	}

	/**
	 * Scrolls so the selected tab sits mid-screen: scrollX = left + width/2 - screenWidth/2. For
	 * example, left 648, width 216 and screen 1080 give 648 + 108 - 540 = 216. It then marks only
	 * the child at position as selected.
	 */
	private void selectTab(int position) {
		columnSelectIndex = position;
		for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
			View checkView = mRadioGroup_content.getChildAt(position);
			int width = checkView.getMeasuredWidth();
			int left = checkView.getLeft();
			int scrollX = left + width / 2 - mScreenWidth / 2;
			mColumnHorizontalScrollView.smoothScrollTo(scrollX, 0);
		}
		//判断是否选中
		for (int j = 0; j < mRadioGroup_content.getChildCount(); j++) {
			View checkView = mRadioGroup_content.getChildAt(j);
			boolean ischeck;
			if (j == position) {
				ischeck = true;
			} else {
				ischeck = false;
			}
			checkView.setSelected(ischeck);
		}
	}

	/**
	 * 
	 * <h1>视图处理</h1>
	 * 
	 * <pre>
	 * 视图处理
	 * </pre>
	 */
	static class MyHandler extends Handler {
		/**
		 * Holds the fragment through a WeakReference so queued messages do not keep it strongly
		 * reachable.
		 */
		WeakReference<NewsFragment> mFragment;

		MyHandler(NewsFragment fragment) {
			mFragment = new WeakReference<NewsFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			NewsFragment fragment = mFragment.get();
			// Message 1 carries the catalog JSON under "catalogsJsonStr"; other codes are ignored.
			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				String catalogsJsonStr = bundle.getString("catalogsJsonStr");
				fragment.setChannelView(catalogsJsonStr);
				break;
			}
		}
	}
	/**
	 * 
	 * <h1>获取文章的分类线程</h1>
	 * 
	 * <pre>
	 * 获取文章的频道
	 * </pre>
	 */
	private class GetArticleCatalogsThread extends Thread {
		@Override
		public void run() {
			
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				String url = "https://m.clinic.example/gateway/getArticleCatalogs.action";
				String catalogsStr = WebRequestUtils.getInstance(context).synPost(url, params);
				if(catalogsStr != null){
					Message msg = handler.obtainMessage(1);
					Bundle bundle = msg.getData();
					bundle.putString("catalogsJsonStr", catalogsStr);
					handler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

}
