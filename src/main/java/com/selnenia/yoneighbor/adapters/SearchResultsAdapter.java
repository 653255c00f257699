/*
 * Binds a list of items to RecyclerView rows, each showing the item's first image, a status tag
 * and an optional deposit badge. The constructor keeps the caller's list itself, not a copy, and
 * getItemCount reads its size. onCreateViewHolder inflates a row whose ViewHolder caches its
 * views. onBindViewHolder then fills those views for one position and sets a tap handler that
 * passes an Item to the OnItemClick listener, if one is set.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {

        /**
         * Optional; while it is null, tapping a row does nothing. It is read when a row is tapped,
         * so it can be set before or after rows are bound.
         */
        private OnItemClick onItemClick;
    private Context context;
    /**
     * This empty list is replaced by the list given to the constructor.
     */
    private ArrayList<Item> items = new ArrayList<>();

    public void setOnItemClick(OnItemClick onItemClick){
        this.onItemClick = onItemClick;
    }


    public SearchResultsAdapter(Context context , ArrayList<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_items, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final SearchResultsAdapter.ViewHolder holder, int position) {
        // The image loads only when the item has at least one image, and only the first image is
        // shown. Otherwise the placeholder replaces what a reused row showed.
        if (items.get(position) != null && items.get(position).getItemImages() != null && !items.get(position).getItemImages().isEmpty()) {
            Picasso.with(context)
                    .load(items.get(position).getItemImages().get(0).getImageURL())
                    .placeholder(R.drawable.place_holder_items)
                    .into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.place_holder_items);
        }
        // A null item has no status, deposit or click to bind.
        if (items.get(position) == null) {
            return;
        }
        // Each status picks a tag drawable. Available and paid items pass resource 0, which clears
        // any tag a reused row still shows. A status matching no case leaves the tag as it was.
        switch (items.get(position).getItemStatus()) {
            case Parameters.ITEM_AWAITING_REAPPROVAL:
            case Parameters.ITEM_AWAITING_VALIDATION:
                holder.tag.setImageResource(R.drawable.awaiting_approval);
                break;
            case Parameters.ITEM_REJECTED:
                holder.tag.setImageResource(R.drawable.rejected);
                break;
            case Parameters.ITEM_EXPIRED:
                holder.tag.setImageResource(R.drawable.expired);
                break;
            case Parameters.ITEM_AVAILABLE:
                holder.tag.setImageResource(0);
                break;
            case Parameters.ITEM_RENTED:
                holder.tag.setImageResource(R.drawable.rented);
                break;
            case Parameters.ITEM_AWAITING_PAYMENT:
                holder.tag.setImageResource(R.drawable.awaiting_payment);
                break;
            case Parameters.ITEM_NOT_AVAILABLE:
                holder.tag.setImageResource(R.drawable.ic_not_available);
                break;
                case Parameters.ITEM_PAID:
                holder.tag.setImageResource(0);
                break;
        }

        // A new listener is set on each bind and replaces the one the reused row held.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClick != null)
                    onItemClick.onClick(items.get(holder.getAdapterPosition() -1));
            }
        });

        // With a deposit, the amount fills the deposit_badge_text format string. Without one, GONE
        // hides the badge and frees its space in the row.
        if (items.get(position).isHasDeposit()) {
            holder.tvDeposit.setVisibility(View.VISIBLE);
            holder.tvDeposit.setText(String.format(context.getString(R.string.deposit_badge_text),
                    items.get(position).getDepositAmount()));
        } else {
            holder.tvDeposit.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once, when the row is created, so binding does not search the
     * layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView distance;
        private ImageView tag;
        private TextView tvDeposit;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            tag = (ImageView) itemView.findViewById(R.id.tag);
            distance = (TextView) itemView.findViewById(R.id.tv_distance);
            tvDeposit = (TextView) itemView.findViewById(R.id.tvDeposit);
        }
    }

    /**
     * Receives the Item behind a tapped row.
     */
    public interface OnItemClick{
        void onClick(Item item);
    }
}
