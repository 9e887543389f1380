/*
 * Binds a list of drugs to rows showing name, usage option and amount. Each row keeps its three
 * text views in a holder on its tag for reuse.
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

public class DrugAdapter extends BaseAdapter
{

	private List<Drug>		list;
	private LayoutInflater	inflater;

	public DrugAdapter(Context context, List<Drug> list)
	{
		inflater = LayoutInflater.from(context);
		// The list is kept by reference, so changes the caller makes show after
		// notifyDataSetChanged.
		this.list = list;
	}

	@Override
	public int getCount()
	{
		if (list != null)
		{
			return list.size();
		}
		else
			return 0;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder vh;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.adaptor_precribe_drug_list, null);
			vh = new ViewHolder();
			vh.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
			vh.usageTV = (TextView) convertView.findViewById(R.id.drug_usage);
			vh.amountTV = (TextView) convertView.findViewById(R.id.drug_amount);
			convertView.setTag(vh);
		}
		else
		{
			vh = (ViewHolder) convertView.getTag();
		}

		Drug drug = list.get(position);
		// A null drug name shows as empty, so a recycled row does not keep its old name.
		if (drug.getDrugName() != null)
		{
			vh.nameTV.setText(drug.getDrugName());
		}
		else
		{
			vh.nameTV.setText("");
		}

		String opt = drug.getOpt();
		String usage;
		// A null option or the default option text shows a blank usage; any other option is shown
		// as is.
		if (opt == null || opt.equals("常规"))
			usage = "";
		else
		{
			usage = opt;
		}
		vh.usageTV.setText(usage);
		// Quantity and unit are joined with no space, so a quantity of 2 and unit "g" show as
		// "2g".
		vh.amountTV.setText(drug.getQty() + drug.getUnit());
		return convertView;
	}

	private class ViewHolder
	{

		TextView	nameTV;
		TextView	usageTV;
		TextView	amountTV;

	}
}
