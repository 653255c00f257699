/*
 * Supplies exactly one row, inflated from row_empty_comments, whose content comes entirely from
 * the layout. Binding therefore has nothing to set, and the count never changes.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenia.yoneighbor.R;

/**
 * Fills an item's comment list while it has no comments: one row saying so.
 */
public class EmptyAdapter extends RecyclerView.Adapter<EmptyAdapter.ViewHolder> {

    private Context context;

    public EmptyAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_empty_comments, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // The fixed count of one keeps the placeholder row visible for as long as this adapter is
        // attached.
        return 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
