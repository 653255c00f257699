package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.Subcategory;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;

import java.util.ArrayList;

/**
 * Shows subcategories as tinted rows with an image and a name, and reports the pressed
 * subcategory's ID and name.
 */
public class SubCategoryRecyclerAdapter extends RecyclerView.Adapter<SubCategoryRecyclerAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Subcategory> subcategories;

    private OnSubCategoryPress onSubCategoryPress;

    public void setOnSubCategoryPress(OnSubCategoryPress onSubCategoryPress) {
        this.onSubCategoryPress = onSubCategoryPress;
    }

    public interface OnSubCategoryPress {
        void OnClick(int subcategoryID, String subcategoryName);
    }

    public SubCategoryRecyclerAdapter(Context context, ArrayList<Subcategory> subcategories) {
        this.context = context;
        this.subcategories = subcategories;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_subcategory_list, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Ion fades the image in and does not animate GIFs, so an animated image shows as a still
        // frame. An empty image, name or color gives the row its layout's look, not what a reused
        // row showed for another subcategory.
        if (!TextUtils.isEmpty(subcategories.get(position).getSubcategoryImage())) {
            Ion.with(holder.image)
                    .animateGif(AnimateGifMode.NO_ANIMATE)
                    .crossfade(true)
                    .load(subcategories.get(position).getSubcategoryImage());
        } else {
            holder.image.setImageDrawable(null);
        }

        if (!TextUtils.isEmpty(subcategories.get(position).getSubcategoryName()))
            holder.title.setText(subcategories.get(position).getSubcategoryName());
        else
            holder.title.setText("");
        // Color.parseColor throws IllegalArgumentException for text it cannot read, so a non-empty
        // color must be in a form such as "#RRGGBB".
        if (!TextUtils.isEmpty(subcategories.get(position).getHexColor()))
            holder.itemView.setBackgroundColor(Color.parseColor(subcategories.get(position).getHexColor()));
        else
            holder.itemView.setBackgroundResource(R.color.colorPrimary);
        // The position is read at tap time through getAdapterPosition, not from the bound
        // position, so it follows rows that moved after binding. A tap while the position is
        // unknown (the list has just changed) is ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSubCategoryPress != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    onSubCategoryPress.OnClick(subcategories.get(holder.getAdapterPosition()).getSubcategoryID(),
                            subcategories.get(holder.getAdapterPosition()).getSubcategoryName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return subcategories.size();
    }

    /**
     * Swaps in the new list by reference and redraws every row, so no per-item change animations
     * run.
     */
    public void updateList(ArrayList<Subcategory> subcategories) {
        this.subcategories = subcategories;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.sub_category_image);
            title = (TextView) itemView.findViewById(R.id.sub_category_text);
        }
    }

}
