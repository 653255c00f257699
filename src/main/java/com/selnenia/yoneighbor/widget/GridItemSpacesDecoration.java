package com.selnenia.yoneighbor.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selnenia.yoneighbor.R;

/**
 * Even gaps between the cells of a grid with spanCount columns, and along its outer edges. The
 * column is read from the cell's span index rather than its position, so a full-width row (such as
 * the refresh header of XRecyclerView) does not shift the columns. Full-width rows, and every row
 * when the list is switched to a LinearLayoutManager, get no gaps.
 */
public class GridItemSpacesDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;

    public GridItemSpacesDecoration(int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 0);
        if (!(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) || spanCount <= 0) {
            return;
        }
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        if (params.getSpanSize() >= spanCount || params.getSpanIndex() < 0) {
            return;
        }
        int spacing = parent.getContext().getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
        int column = params.getSpanIndex() % spanCount;
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        outRect.top = spacing / 2;
        outRect.bottom = spacing / 2;
    }
}
