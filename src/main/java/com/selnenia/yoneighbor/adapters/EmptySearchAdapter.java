/*
 * Shows a single row whose message is chosen from the type given at construction. The type never
 * changes afterwards, so a different empty state needs a new adapter. getMessage maps the type to
 * a string resource, and onBindViewHolder resolves that resource with the stored context.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.utilities.Parameters;

/**
 * A one-row list shown instead of an empty result. The type picks the message: 0 items of a
 * subcategory, 1 my items, 2 favourites, 3 rentals, 4 no item that can be rented out to a
 * neighbour, 5 search results.
 */
public class EmptySearchAdapter extends RecyclerView.Adapter<EmptySearchAdapter.ViewHolder> {

    private Context context;
    private int type;

    public EmptySearchAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent's context; the stored context is only used to look
        // up the message string.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_empty_search, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.message.setText(context.getString(getMessage()));
    }

    /**
     * Maps the type to a string resource id. EMPTY_CATEGORIES and any unmatched value both fall
     * through to the generic items message, so a type of 9, for example, shows empty_state_items.
     */
    private int getMessage() {
        switch (type) {
            case Parameters.EMPTY_MY_ITEMS:
                return R.string.empty_state_my_items;
            case Parameters.EMPTY_MY_FAVORITES:
                return R.string.empty_state_favorites;
            case Parameters.EMPTY_MY_RENTALS:
                return R.string.empty_state_rentals;
            case Parameters.EMPTY_MY_ITEMS_FROM_MESSAGES:
                return R.string.empty_state_rentable_items;
            case Parameters.EMPTY_SEARCH:
                return R.string.empty_state_search;
            case Parameters.EMPTY_CATEGORIES:
            default:
                return R.string.empty_state_items;
        }
    }

    @Override
    public int getItemCount() {
        // Always one row, whatever the type.
        return 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView message;

        public ViewHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.empty_message);
        }
    }
}
