/*
 * Builds the cells for a list of selected drugs, using one of three layouts fixed by drugType and
 * isPreview. For "ZY" or "KLJ", a compact cell shows the name, the quantity with its unit, and a
 * processing note, and hides the dash separator on the final row. For other types, preview mode
 * shows a read-only detail cell. Non-preview mode shows an editable cell whose holder writes typed
 * usage text back into the Drug and steps the quantity with plus/minus buttons. Removal and
 * quantity changes are posted on the default EventBus, so a subscriber must change the list and
 * refresh the adapter.
 */
package com.brivolia.doctor.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.activity.event.MedicineAmountChangeEvent;
import com.brivolia.doctor.activity.event.MedicineRemoveEvent;
import com.brivolia.model.Drug;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DrugSelectedGridAdapter extends BaseAdapter {

    private List<Drug> mData;
    private Context context;
    /**
     * Selects the cell family: "ZY" and "KLJ" use the compact cell and any other value uses a
     * detail cell; it must not be null, because getView calls equals on it.
     */
    private String drugType;
    /**
     * Only consulted when drugType is neither "ZY" nor "KLJ"; it chooses the read-only preview
     * cell over the editable one.
     */
    private boolean isPreview;

    public DrugSelectedGridAdapter(Context context, List<Drug> data, String drugType, boolean isPreview) {
        this.mData = data;
        this.context = context;
        this.drugType = drugType;  //中药、院内
        this.isPreview = isPreview;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Drug getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever an item is removed from the
        // backing list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder mViewHolder = null;
        MakePrescriptionListItemViewHolder viewHolder = null;

        if (convertView == null) {
            // Creation branch: the holder class stored in the tag depends on drugType and
            // isPreview, which are set only in the constructor, so a recycled view always carries
            // the holder the reuse branch expects.
            if (drugType.equals("ZY")||drugType.equals("KLJ")) {
                mViewHolder = new ViewHolder();
                view = View.inflate(parent.getContext(), R.layout.adapter_drug_grid_item, null);
                mViewHolder.tvDrugName = (TextView) view.findViewById(R.id.tv_drugname);
                mViewHolder.tvDrugQty = (TextView) view.findViewById(R.id.tv_drug_qty);
                mViewHolder.tvDrugOpt = (TextView) view.findViewById(R.id.tv_drug_opt);
                mViewHolder.ivDashLine = (ImageView) view.findViewById(R.id.iv_dash_line);
                view.setTag(mViewHolder);
            } else {
                if (isPreview) {
                    mViewHolder = new ViewHolder();
                    view = View.inflate(parent.getContext(), R.layout.adapter_cy_drug_preview_grid_item, null);
                    // Left null for preview cells, so the usage title text below is never set for
                    // them.
                    mViewHolder.usageDescTitle = null;
                    mViewHolder.tvDrugName = (TextView) view.findViewById(R.id.tv_drugname);
                    mViewHolder.tvDrugQty = (TextView) view.findViewById(R.id.tv_drug_qty);
                    mViewHolder.ivDashLine = (ImageView) view.findViewById(R.id.iv_dash_line);
                    mViewHolder.tvSpec = (TextView) view.findViewById(R.id.tv_spec);
                    mViewHolder.tvSupplier = (TextView) view.findViewById(R.id.tv_supplier);
                    mViewHolder.tvUnitPrice = (TextView) view.findViewById(R.id.tv_unitprice);
                    mViewHolder.tvUsageDosage = (TextView) view.findViewById(R.id.tv_usage_dosage);
                    view.setTag(mViewHolder);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.make_prescription_list_item, null);
                    viewHolder = new MakePrescriptionListItemViewHolder(view);
                    view.setTag(viewHolder);
                }
            }
        } else {
            // Must mirror the creation branch exactly; reading the wrong holder type from a tag
            // would throw a ClassCastException.
            if (drugType.equals("ZY")||drugType.equals("KLJ")||isPreview) {
                view = convertView;
                mViewHolder = (ViewHolder) view.getTag();
            } else {
                view = convertView;
                viewHolder = (MakePrescriptionListItemViewHolder) view.getTag();
            }
        }

        Drug drug = mData.get(position);

        if(drugType.equals("ZY")||drugType.equals("KLJ")){//中药
            // getDrugName must be non-null here, since trim is called on it directly.
            mViewHolder.tvDrugName.setText(drug.getDrugName().trim());

            String unit = drug.getUnit();
            // A missing unit becomes a space so the quantity does not read "3null"; with qty 3 the
            // cell shows "3 ".
            if (unit == null) {
                unit = " ";
            }
            mViewHolder.tvDrugQty.setText(drug.getQty() + unit);

            String opt = drug.getOpt();
            // Null, blank, or the routine value "常规" all produce an empty note, so only a
            // non-routine processing instruction is shown.
            if (opt == null || opt.trim().equals("") || opt.equals("常规")) {
                opt = "";
            }
            mViewHolder.tvDrugOpt.setText(opt);

            int count = getCount();
            // margin is how many items sit on the final row, assuming two per row: count 5 gives
            // margin 1 and hides the line only at position 4, while count 6 gives margin 2 and
            // hides it at positions 4 and 5.
            int margin = count % 2 == 0 ? 2 : count % 2;

            //若当前药品是最后一行药品，Dash线不需要
            if (position + 1 > (count - margin)) {
                mViewHolder.ivDashLine.setVisibility(View.GONE);
            } else {
                mViewHolder.ivDashLine.setVisibility(View.VISIBLE);
            }

        }else{ //院内

            if (isPreview) {
                mViewHolder.tvDrugName.setText(drug.getDrugName().trim());
                mViewHolder.tvDrugQty.setText(drug.getQty() + drug.getUnit());
                mViewHolder.tvSpec.setText("规格：" + (drug.getSpec() != null ? drug.getSpec() : ""));
                mViewHolder.tvSupplier.setText("厂商：" + (drug.getSupplier() != null ? drug.getSupplier() : ""));
                mViewHolder.tvUnitPrice.setText("单价：" + drug.getUnitPrice() + "元");

                if (mViewHolder.usageDescTitle != null) {
                    mViewHolder.usageDescTitle.setText("用法用量（请根据患者实际病情调整用法用量）");
                }

                // A drug-specific usage text takes precedence; otherwise the standard usage and
                // dosage strings are joined with no separator.
                String usageDosage = drug.getSpecialUsage();
                if (TextUtils.isEmpty(usageDosage)) {
                    usageDosage = drug.getUsage() + drug.getDosage();
                }
                // "无" is shown when neither source yields text, so the field is never blank.
                usageDosage = TextUtils.isEmpty(usageDosage) ? "无" : usageDosage;
                mViewHolder.tvUsageDosage.setText(usageDosage);

            } else {
                // The editable cell delegates all filling and listener wiring to its holder.
                viewHolder.bind(drug);
            }
        }

        return view;
    }

    /**
     * Holder for the editable cell; each bind call retargets its text watcher and click listeners
     * to the drug now shown, because recycled views are rebound to other drugs.
     */
    private static class MakePrescriptionListItemViewHolder {
        private static final String TAG = "DrugSelectedGridAdapter$MakePrescriptionListItemViewHolder";
        TextView usageDescTitle;
        TextView tvDrugName;
        ImageView ivDashLine;
        TextView tvSpec;
        TextView tvSupplier;
        TextView tvUnitPrice;
        EditText etUsage;
        TextView unit;
        EditText amount;
        View plus;
        View minus;
        // watcher bound to the drug currently shown, removed when the view is rebound
        TextWatcher usageWatcher;

        public MakePrescriptionListItemViewHolder(View itemView) {
            super();

            usageDescTitle = (TextView) itemView.findViewById(R.id.usage_desc_title);
            tvDrugName = (TextView) itemView.findViewById(R.id.tv_drugname);
            ivDashLine = (ImageView) itemView.findViewById(R.id.iv_dash_line);
            tvSpec = (TextView) itemView.findViewById(R.id.tv_spec);
            tvSupplier = (TextView) itemView.findViewById(R.id.tv_supplier);
            tvUnitPrice = (TextView) itemView.findViewById(R.id.tv_unitprice);

            etUsage = (EditText) itemView.findViewById(R.id.et_usage_dosage);

            unit = (TextView) itemView.findViewById(R.id.unit);
            amount = (EditText) itemView.findViewById(R.id.amount);

            plus = itemView.findViewById(R.id.plus);
            minus = itemView.findViewById(R.id.minus);
        }

        /**
         * Fills the views from the drug, then wires input so edits mutate this same Drug object in
         * place.
         */
        public void bind(final Drug drug) {
            tvDrugName.setText(drug.getDrugName().trim());
            tvSpec.setText("规格：" + (drug.getSpec() != null ? drug.getSpec() : ""));
            tvSupplier.setText("厂商：" + (drug.getSupplier() != null ? drug.getSupplier() : ""));
            tvUnitPrice.setText("单价：" + drug.getUnitPrice() + "元");
            unit.setText(drug.getUnit());
            refreshAmount(drug);

            if (usageDescTitle != null) {
                usageDescTitle.setText("用法用量（请根据患者实际病情调整用法用量）");
            }

            String usageDosage = drug.getSpecialUsage();
            if (TextUtils.isEmpty(usageDosage)) {
                usageDosage = drug.getUsage() + drug.getDosage();
            }
            // The old watcher must be detached first; otherwise the setText below would fire it
            // and copy this drug's text into the drug the view showed before, and watchers would
            // pile up on each rebind.
            if (usageWatcher != null) {
                etUsage.removeTextChangedListener(usageWatcher);
            }
            // Text is set before the new watcher is attached, so filling in the joined usage and
            // dosage does not get saved as this drug's special usage.
            etUsage.setText(usageDosage);
            usageWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String usage = editable.toString();
                    // Runs on every edit, so the Drug always holds the latest text without any
                    // save step.
                    drug.setSpecialUsage(usage);
                }
            };
            etUsage.addTextChangedListener(usageWatcher);

            // setOnClickListener replaces the previous listener, so unlike the watcher nothing
            // needs removing on rebind.
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At quantity 1, minus asks for removal instead of going to 0; the quantity is
                    // left unchanged and the subscriber decides what to do.
                    if (drug.getQty() == 1) {
                        postMedicineRemovedEvent(drug);
                        return;
                    }
                    drug.setQty(drug.getQty() - 1);
                    refreshAmount(drug);
                    postMedicineAmountChangeEvent();
                }
            });

            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // plus has no upper limit; each tap adds one, refreshes the field and notifies
                    // subscribers.
                    drug.setQty(drug.getQty() + 1);
                    refreshAmount(drug);
                    postMedicineAmountChangeEvent();
                }
            });
        }

        private void postMedicineRemovedEvent(Drug drug) {
            EventBus.getDefault().post(new MedicineRemoveEvent(drug));
        }

        private void postMedicineAmountChangeEvent() {
            EventBus.getDefault().post(new MedicineAmountChangeEvent());
        }

        /**
         * Shows the current quantity; the amount field has no watcher here, so the buttons are
         * this class's only way of changing qty.
         */
        private void refreshAmount(Drug drug) {
            amount.setText(String.valueOf(drug.getQty()));
        }
    }


    /**
     * Shared by the compact and preview cells; each layout fills only its own fields, leaving the
     * others null.
     */
    static class ViewHolder {
        TextView usageDescTitle;
        TextView tvDrugName;
        TextView tvDrugQty;
        TextView tvDrugOpt;
        ImageView ivDashLine;

        TextView tvSpec;
        TextView tvSupplier;
        TextView tvUnitPrice;

        TextView tvUsageDosage;
        EditText etUsage;
    }
}
