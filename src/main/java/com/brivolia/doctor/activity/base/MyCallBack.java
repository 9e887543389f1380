/*
 * Callback that refreshes one row's views through its ViewHolder2 and position.
 */
package com.brivolia.doctor.activity.base;

public interface MyCallBack
{
	void refresh(ViewHolder2 viewHolder, int position);

}
