/*
 * Shows a list of rule texts in a RecyclerView. setRules replaces the adapter's own list and
 * refreshes the view; each row is inflated once per holder, and binding hands the rule at a
 * position to the holder, which styles the row by rule type. The adapter's list is the only source
 * for getItemCount and binding.
 */
package com.brivolia.doctor.refactor.income.adapter;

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
    private List<RuleModel> mRules = new ArrayList<>();

    /**
     * Copies the given rules into the adapter's list, so later edits to the caller's list are not
     * seen; a null argument throws at addAll.
     */
    public void setRules(List<RuleModel> rules) {
        mRules.clear();
        mRules.addAll(rules);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RuleContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params apply.
        View itemView = inflater.inflate(R.layout.income_summarize_rule_item, parent, false);
        return new RuleContentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RuleContentViewHolder holder, int position) {
        holder.bind(mRules.get(position));
    }

    @Override
    public int getItemCount() {
        return mRules.size();
    }


    static class RuleContentViewHolder extends RecyclerView.ViewHolder {
        TextView mRuleContent;

        RuleContentViewHolder(View itemView) {
            super(itemView);
            mRuleContent = (TextView) itemView.findViewById(R.id.ruleContent);
        }

        void bind(RuleModel rule) {
            // Advance rules get 40 px of top padding and an orange dot. Every other type,
            // including a null one, gets 25 px and a green dot.
            int paddingTop = rule.type == RuleModel.RULE_TYPE.RULE_ADVANCE ? 40 : 25;
            int drawableId = rule.type == RuleModel.RULE_TYPE.RULE_ADVANCE ? R.drawable.shape_orange_cycle : R.drawable.shape_green_cycle;
            mRuleContent.setPadding(0, paddingTop, 0, 0);
            mRuleContent.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
            mRuleContent.setText(rule.content);
        }
    }
}
