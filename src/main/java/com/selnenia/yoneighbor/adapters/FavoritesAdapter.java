/*
 * Binds each Favorites in the caller's list into a row_items view, which holds an image, a status
 * tag, a distance label and a deposit badge. onBindViewHolder sets every one of these on each bind
 * because holders are reused. It also attaches a click listener that looks up the favourite from
 * the holder's adapter position at tap time. The OnItemClick callback is optional and is read only
 * when a row is tapped.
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
import com.selnenia.yoneighbor.models.Favorites;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Binds the user's favourite items into row_items rows, showing the first image, a status tag and
 * an optional deposit badge.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Favorites> items;
    private OnItemClick onItemClick;

    public interface OnItemClick {
        void onClick(Favorites favorite);
    }

    public FavoritesAdapter(Context context, ArrayList<Favorites> items) {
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
        Favorites favorite = items.get(position);
        // Only the first image is shown; a null or empty image list falls back to the placeholder.
        if (favorite.getImages() != null && !favorite.getImages().isEmpty()) {
            Picasso.with(context).load(favorite.getImages().get(0).getImageURL()).placeholder(R.drawable.place_holder_items).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.place_holder_items);
        }
        // Favourites never show a distance, so the label is hidden on every bind.
        holder.distance.setVisibility(View.GONE);

        switch (favorite.getItemStatus()) {
            // The two awaiting states share the awaiting_approval tag.
            case Parameters.ITEM_AWAITING_VALIDATION:
            case Parameters.ITEM_AWAITING_REAPPROVAL:
                holder.tag.setImageResource(R.drawable.awaiting_approval);
                break;
            case Parameters.ITEM_REJECTED:
                holder.tag.setImageResource(R.drawable.rejected);
                break;
            case Parameters.ITEM_AWAITING_PAYMENT:
                holder.tag.setImageResource(R.drawable.awaiting_payment);
                break;
            case Parameters.ITEM_NOT_AVAILABLE:
                holder.tag.setImageResource(R.drawable.ic_not_available);
                break;
            case Parameters.ITEM_RENTED:
                holder.tag.setImageResource(R.drawable.rented);
                break;
            case Parameters.ITEM_EXPIRED:
                holder.tag.setImageResource(R.drawable.expired);
                break;
            default:
                // Resource 0 clears the tag, so any status not listed shows no tag and a reused
                // row drops its previous one.
                holder.tag.setImageResource(0);
                break;
        }

        if (favorite.isHasDeposit()) {
            holder.tvDeposit.setVisibility(View.VISIBLE);
            // The amount is formatted with String.format into the deposit_badge_text pattern,
            // whose placeholder must suit the value getDepositAmount returns.
            holder.tvDeposit.setText(String.format(context.getString(R.string.deposit_badge_text), favorite.getDepositAmount()));
        } else {
            holder.tvDeposit.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClick != null) {
                    // The position is read at tap time rather than captured at bind time, so the
                    // listener gets the favourite the holder shows now even if rows have shifted
                    // since binding.
                    onItemClick.onClick(items.get(holder.getAdapterPosition()));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled once per holder from row_items and reused across binds.
         */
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
