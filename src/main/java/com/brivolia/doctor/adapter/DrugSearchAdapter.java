/*
 * Shows drug search results as rows holding only the drug name, recycled through a one-field
 * holder on each row's tag. It keeps the caller's list by reference, so a refreshed list shows
 * after notifyDataSetChanged.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.model.Drug;

import java.util.List;

public class DrugSearchAdapter extends BaseAdapter
{

	private List<Drug>		drugList;
	private LayoutInflater	inflater;


	public DrugSearchAdapter(Context context, List<Drug> drugList)
	{
		inflater = LayoutInflater.from(context);
		this.drugList = drugList;
	}

	@Override
	public int getCount()
	{
		if (drugList != null)
		{
			return drugList.size();
		}
		else
			return 0;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Positions at or past the end return null instead of throwing.
		if (position < drugList.size())
		{
			return drugList.get(position);

		}
		else
		{

			return null;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		ViewHolder vh;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.adapter_drug, null);
			vh = new ViewHolder();
			// The name view's id comes from the R class of the com.jyn.vcview library, not this
			// app's R.
			vh.nameTV = (TextView) convertView.findViewById(com.jyn.vcview.R.id.text);
			convertView.setTag(vh);
		}
		else
		{
			vh = (ViewHolder) convertView.getTag();
		}

		vh.nameTV.setText(drugList.get(position).getDrugName());


		return convertView;
	}

	private class ViewHolder
	{

		TextView	nameTV;

	}
}
