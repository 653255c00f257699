/*
 * Binds the items held in an ItemWrapper into RecyclerView rows inflated from row_items. Each row
 * shows the first image through Picasso or a placeholder, a status tag and a deposit badge, and
 * hides the distance text. A row tap goes to the OnItemClick callback set through setOnItemClick.
 * The listener reads that field at tap time, so the callback may be set after rows are bound.
 * getItemCount and every bind read the wrapper's list directly, so the caller must notify the
 * adapter after changing that list.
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
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.models.ItemWrapper;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.squareup.picasso.Picasso;

public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> {

    private Context context;
    /**
     * Supplies every row through getItems(). It is held by reference, so changes the caller makes
     * show up after a notify call.
     */
    private ItemWrapper items;
    /**
     * Null until setOnItemClick is called; taps are ignored while it is null.
     */
    private OnItemClick onItemClick;

    public interface OnItemClick {
        void onClick(Item item);
    }

    public ItemsAdapter(Context context, ItemWrapper items) {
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
        // The image is set only for a non-null item. A non-empty image list loads its first URL,
        // with the placeholder shown while loading.
        if (items.getItems().get(position) != null) {
            if (items.getItems().get(position).getItemImages() != null) {
                if (!items.getItems().get(position).getItemImages().isEmpty()) {
                    Picasso.with(context).load(items.getItems().get(position).getItemImages().get(0).getImageURL()).placeholder(R.drawable.place_holder_items).into(holder.image);
                } else {
                    // An empty list sets the placeholder outright, so a recycled row does not keep
                    // the previous item's picture.
                    holder.image.setImageResource(R.drawable.place_holder_items);
                }
            }
            holder.distance.setVisibility(View.GONE);
        }
        // A null item has no status, deposit or click to bind.
        if (items.getItems().get(position) == null) {
            return;
        }

        // Maps the status code to the tag drawable; resource 0 clears the tag, as for paid and
        // available items. A status outside these cases leaves whatever tag the recycled row
        // already had.
        switch (items.getItems().get(position).getItemStatus()) {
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
            case Parameters.ITEM_RENTED:
                // Rented items of category type 2 get the hired badge; every other category gets
                // the rented badge.
                if (items.getItems().get(position).getCategoryType() == 2) {
                    holder.tag.setImageResource(R.drawable.hired);
                } else {
                    holder.tag.setImageResource(R.drawable.rented);
                }
                break;
            case Parameters.ITEM_EXPIRED:
                //Expired
                holder.tag.setImageResource(R.drawable.expired);
                break;
            case Parameters.ITEM_AWAITING_REAPPROVAL:
                holder.tag.setImageResource(R.drawable.awaiting_approval);
                break;
        }


        // A new listener is set on each bind, replacing the one left from the row's previous item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClick != null) {
                    onItemClick.onClick(items.getItems().get(holder.getAdapterPosition() - 1));
                }
            }
        });

        // The deposit amount fills the deposit_badge_text format string. The badge is set to GONE
        // otherwise, so a reused row drops an old badge.
        if (items.getItems().get(position).isHasDeposit()) {
            holder.tvDeposit.setVisibility(View.VISIBLE);
            holder.tvDeposit.setText(String.format(context.getString(R.string.deposit_badge_text), items.getItems().get(position).getDepositAmount()));
        } else {
            holder.tvDeposit.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Null entries are counted as rows too; they skip all status, click and deposit binding.
        return items.getItems().size();
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    /**
     * Caches the row's image, tag, distance and deposit views, so each bind avoids repeated
     * findViewById lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image, tag;
        private TextView distance, tvDeposit;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            tag = (ImageView) itemView.findViewById(R.id.tag);
            distance = (TextView) itemView.findViewById(R.id.tv_distance);
            tvDeposit = (TextView) itemView.findViewById(R.id.tvDeposit);
        }
    }
}
