/*
 * Caches an inflated list row's child views: getInstance inflates the layout and tags it with a
 * new holder, or takes the holder from the view's tag, and getView finds each id once, then serves
 * it from the SparseArray.
 */
package com.brivolia.doctor.activity.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

public class ViewHolder2
{

	private SparseArray mSparseArray = new SparseArray();
	private View mViewItem;
	private static  ViewHolder2 mViewHolder;

	private ViewHolder2(View view)
	{
		mViewItem = view;
	}

	public static ViewHolder2 getInstance(View view, Context context, int layoutId)
	{

		if (view == null)
		{
			view = View.inflate(context, layoutId, null);
			mViewHolder = new ViewHolder2(view);
			view.setTag(mViewHolder);
		} else
		{
			mViewHolder = (ViewHolder2) view.getTag();
		}
		return mViewHolder;

	}

	public View getView(int resourceId)
	{
		View view = (View) mSparseArray.get(resourceId);
		if (view == null)
		{
			view = mViewItem.findViewById(resourceId);
			mSparseArray.put(resourceId, view);
		}
		return view;
	}

	public View getRootView()
	{
		return mViewItem;
	}

}
