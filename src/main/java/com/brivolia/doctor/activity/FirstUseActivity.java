/*
 * Shows a five-page swipeable introduction on first use. A tap on the last page's button stores
 * "newfirstuse" as false in the "data" preferences, then starts the login screen by its intent
 * action in a new task and closes the introduction.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class FirstUseActivity extends BaseActivity {
	@ViewInject(id = R.id.viewpager)
	private ViewPager viewpager;
	private View view1, view2, view3, view4, view5;
	private MyViewPagerAdapter myViewPagerAdapter;
	/**
	 * These views are built once and reused by the adapter; the pager never inflates pages itself.
	 */
	private ArrayList<View> viewList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_firstuse);

		initView();

	}

	private void initView() {

		LayoutInflater inflater = getLayoutInflater();
		// The pages are inflated without a parent because the adapter attaches them to the pager
		// when they are shown.
		view1 = inflater.inflate(R.layout.viewpager_firstuse1, null);
		view2 = inflater.inflate(R.layout.viewpager_firstuse2, null);
		view3 = inflater.inflate(R.layout.viewpager_firstuse3, null);
		view4 = inflater.inflate(R.layout.viewpager_firstuse4, null);
		view5 = inflater.inflate(R.layout.viewpager_firstuse5, null);
		TextView tvGo = view5.findViewById(R.id.gotouse);

		tvGo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedata.edit();
				editor.putBoolean("newfirstuse", false);
				// The commit writes the flag synchronously, so it is saved before the login screen
				// starts.
				editor.commit();
				Intent intent = new Intent();
				intent.setAction("com.brivolia.doctor.activity.login");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});

		viewList = new ArrayList<View>();
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		viewList.add(view4);
		viewList.add(view5);

		myViewPagerAdapter = new MyViewPagerAdapter(viewList);
		viewpager.setAdapter(myViewPagerAdapter);

	}

	/**
	 * Each page's view doubles as its key: instantiateItem attaches the prebuilt view and returns
	 * it, and isViewFromObject matches by identity.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaches the view without discarding it, so the same instance is added again when
			// the page comes back into range.
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
