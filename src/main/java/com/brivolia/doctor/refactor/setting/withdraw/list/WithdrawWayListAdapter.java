/*
 * Declares an adapter that reports zero items, so a RecyclerView using it shows no rows and does
 * not ask it to create or bind holders.
 */
package com.brivolia.doctor.refactor.setting.withdraw.list;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class WithdrawWayListAdapter extends RecyclerView.Adapter<WithdrawWayListAdapter.VH> {
    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    /**
     * An inner class, so each holder keeps a reference to its adapter.
     */
    class VH extends RecyclerView.ViewHolder {
        public VH(View itemView) {
            super(itemView);
        }
    }
}
