/*
 * Pager adapter serving fragments from a list given at construction: the page count is the list
 * size, and page n is element n.
 */
package com.brivolia.scrollhuadong;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 各分类文章列表的页面适配器
 */
public class NewsFragmentPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;

	/**
	 * Keeps the caller's list, so pages added to it later need notifyDataSetChanged before the
	 * pager shows them.
	 */
	public NewsFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
}
