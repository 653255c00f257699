/*
 * Binds a list of OwnerItem into rows using the same row_items layout as the general item list:
 * the first image or a placeholder, a status tag and a deposit badge. The status arrives as a
 * string and is parsed to an int before it is matched against the Parameters codes. Taps go to an
 * OnItemClick set through setOnItemClick, which looks up the item by the row's current adapter
 * position. The list is held by reference, so callers must notify the adapter after changing it.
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
import com.selnenia.yoneighbor.models.Image;
import com.selnenia.yoneighbor.models.OwnerItem;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MyItemsAdapter extends RecyclerView.Adapter<MyItemsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<OwnerItem> items;
    /**
     * Null until setOnItemClick is called; taps do nothing in the meantime.
     */
    private OnItemClick onItemClick;

    public interface OnItemClick {
        void onClick(OwnerItem ownerItem);
    }

    public MyItemsAdapter(Context context, ArrayList<OwnerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_items, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (items.get(position) != null) {
            // Loads only when the image list is non-null and non-empty. Otherwise the placeholder
            // replaces what a reused row showed.
            if (items.get(position).getImages() != null && !items.get(position).getImages().isEmpty()) {
                Picasso.with(context).load(items.get(position).getImages().get(0).getImageURL()).placeholder(R.drawable.place_holder_items).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.place_holder_items);
            }
        }
        // A null item has no status, deposit or click to bind.
        if (items.get(position) == null) {
            return;
        }

        // Integer.valueOf parses the string status, so a null or non-numeric status throws
        // NumberFormatException. Unmatched codes leave the tag as it was.
        switch (Integer.valueOf(items.get(position).getItemStatus())) {
            case Parameters.ITEM_AWAITING_VALIDATION:
                //pending
                holder.tag.setImageResource(R.drawable.awaiting_approval);
                break;
            case Parameters.ITEM_PAID:
                holder.tag.setImageResource(0);
                break;
            case Parameters.ITEM_REJECTED:
                //rejected
                holder.tag.setImageResource(R.drawable.rejected);
                break;
            case Parameters.ITEM_AWAITING_PAYMENT:
                //pending
                holder.tag.setImageResource(R.drawable.awaiting_payment);
                break;
            case Parameters.ITEM_AVAILABLE:
                holder.tag.setImageResource(0);
                break;
            case Parameters.ITEM_NOT_AVAILABLE:
                holder.tag.setImageResource(R.drawable.ic_not_available);
                break;
            // Unlike the general list, rented items always get the rented badge, whatever their
            // category.
            case Parameters.ITEM_RENTED:
                //Rented Out
                holder.tag.setImageResource(R.drawable.rented);
                break;
            case Parameters.ITEM_EXPIRED:
                //Expired
                holder.tag.setImageResource(R.drawable.expired);
                break;
            case Parameters.ITEM_AWAITING_REAPPROVAL:
                holder.tag.setImageResource(R.drawable.awaiting_approval);
                break;
        }

        // Replaces the previous listener on each bind. getAdapterPosition is read at tap time, so
        // inserts or removals after binding still pick the tapped item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClick != null) {
                    onItemClick.onClick(items.get(holder.getAdapterPosition()));
                }
            }
        });

        // Fills deposit_badge_text with the deposit amount when the item has a deposit. Otherwise
        // the badge is set to GONE, so a reused row drops an old badge.
        if (items.get(position).isHasDeposit()) {
            holder.tvDeposit.setVisibility(View.VISIBLE);
            holder.tvDeposit.setText(String.format(context.getString(R.string.deposit_badge_text), items.get(position).getDepositAmount()));
        } else {
            holder.tvDeposit.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    /**
     * Holds the image, tag and deposit views; the layout's distance view is neither looked up nor
     * changed here.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image, tag;
        private TextView tvDeposit;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            tag = (ImageView) itemView.findViewById(R.id.tag);
            tvDeposit = (TextView) itemView.findViewById(R.id.tvDeposit);
        }
    }
}
