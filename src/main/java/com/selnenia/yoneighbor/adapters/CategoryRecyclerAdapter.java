/*
 * Shows one row per category and keeps a single selected index that binding and clicks share. It
 * starts at 0, so the first category is highlighted before any tap. A click stores the tapped
 * row's current position, rebinds every row so the old and new selection both redraw, scrolls the
 * list through the given layout manager and only then calls the optional callback.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.Category;

import java.util.ArrayList;

/**
 * The horizontal list of category names on the home screen. The chosen category is drawn bold and
 * underlined, is scrolled to the middle of the list through the given layout manager, and is
 * reported by position.
 */
public class CategoryRecyclerAdapter extends RecyclerView.Adapter<CategoryRecyclerAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Category> categories;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Only an index: it is not adjusted when the list changes, and if it ends up past the end, no
     * row is highlighted.
     */
    private int selectedPosition = 0;
    private OnCategoryClick onCategoryClick;

    public interface OnCategoryClick {
        void OnClick(int position);
    }

    public CategoryRecyclerAdapter(Context context, ArrayList<Category> categories,
                                   LinearLayoutManager layoutManager, RecyclerView recyclerView) {
        this.context = context;
        this.categories = categories;
        this.layoutManager = layoutManager;
        this.recyclerView = recyclerView;
    }

    public void setOnCategoryClick(OnCategoryClick onCategoryClick) {
        this.onCategoryClick = onCategoryClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.name.setText(categories.get(position).getCategoryName());
        boolean selected = position == selectedPosition;
        holder.name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // The category_selection view is the underline: yellow for the selected row, transparent
        // for all others.
        holder.line.setBackgroundColor(selected ? ContextCompat.getColor(context, R.color.yellow)
                : ContextCompat.getColor(context, R.color.transparent));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the holder may have moved since it
                // was bound; NO_POSITION during a pending layout update means the click is
                // ignored.
                int clicked = holder.getAdapterPosition();
                if (clicked == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedPosition = clicked;
                // Every row is rebound because the adapter does not track which row was selected
                // before, and that row has to lose its bold text and line.
                notifyDataSetChanged();
                // The null state is passed on unchanged; the recycler view given to the
                // constructor is the one scrolled.
                layoutManager.smoothScrollToPosition(recyclerView, null, clicked);
                if (onCategoryClick != null) {
                    onCategoryClick.OnClick(clicked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder never reads it.
        return categories == null ? 0 : categories.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private View line;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.category_name);
            line = itemView.findViewById(R.id.category_selection);
        }
    }
}
