/*
 * Shows a list of rule texts in a RecyclerView, one row per RuleModel. Each row is a TextView
 * whose top padding and left circle drawable depend on the rule's type. setRules copies the given
 * list into the adapter's own list and redraws it, and the view holder reads from that copy by
 * position.
 */
package com.brivolia.doctor.refactor.income.summarize.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;

import java.util.ArrayList;
import java.util.List;

public class EncourageRuleAdapter extends RecyclerView.Adapter<EncourageRuleAdapter.RuleContentViewHolder> {

    /**
     * The adapter's own copy of the rules. It is private and only replaced through setRules.
     */
    private List<RuleModel> mRules = new ArrayList<>();

    /**
     * Clearing before adding means a second call replaces the rows rather than appending to them,
     * and a null list throws from addAll. Every row is redrawn, with no per-item change events.
     */
    public void setRules(List<RuleModel> rules) {
        mRules.clear();
        mRules.addAll(rules);
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public RuleContentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The row is inflated against the parent for its layout params but not attached, because
        // RecyclerView attaches rows itself.
        return new RuleContentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.income_summarize_rule_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RuleContentViewHolder ruleContentViewHolder, int position) {
        ruleContentViewHolder.bind(mRules.get(position));
    }

    @Override
    public int getItemCount() {
        return mRules.size();
    }

    static class RuleContentViewHolder extends RecyclerView.ViewHolder {

        TextView mRuleContent;

        RuleContentViewHolder(View itemView) {
            super(itemView);
            mRuleContent = itemView.findViewById(R.id.ruleContent);
        }

        void bind(RuleModel ruleModel) {
            // Advance rules get 40 px of top padding and an orange circle. Every other type,
            // including a null type, gets 25 px and a green circle.
            int paddingTop = ruleModel.type == RuleModel.RULE_TYPE.RULE_ADVANCE ? 40 : 25;
            int circleDrawable = ruleModel.type == RuleModel.RULE_TYPE.RULE_ADVANCE ? R.drawable.shape_orange_cycle : R.drawable.shape_green_cycle;

            // Padding and drawable are set on every bind because a holder may be reused for a row
            // of the other type.
            mRuleContent.setPadding(0, paddingTop, 0, 0);
            mRuleContent.setCompoundDrawablesWithIntrinsicBounds(circleDrawable, 0, 0, 0);
            mRuleContent.setText(ruleModel.content);
        }
    }


}
