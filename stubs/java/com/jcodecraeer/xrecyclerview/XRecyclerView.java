/*
 * Refresh and load-more states show only as text, in rows whose height changes at once. The
 * library's header and footer show an arrow or a progress animation instead.
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for XRecyclerView (com.jcodecraeer:xrecyclerview), which can't be had here: it is not
 * on Maven Central or Google's repository. A small working replacement with the members the app
 * calls.
 *
 * Like the library, it wraps the adapter it is given: adapter position 0 is the pull-to-refresh
 * header, then come the adapter's rows (so an adapter reads its row as getAdapterPosition() - 1),
 * and, while loading more is enabled, a last footer row that shows "Loading more…" during a
 * load. Header and footer take the full width of a grid.
 *
 * Pulling the list down at its top shows the header; letting go once it is fully out calls
 * LoadingListener.onRefresh(), and the header stays until refreshComplete(). Scrolling down to
 * the last row calls LoadingListener.onLoadMore() once, until loadMoreComplete().
 */
public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int TYPE_REFRESH_HEADER = 10000;
    private static final int TYPE_FOOTER = 10001;

    /**
     * The finger moves this many times farther than the header grows.
     */
    private static final float DRAG_RATE = 2f;
    private static final int HEADER_HEIGHT_DP = 56;

    private static final int STATE_PULL = 0;
    private static final int STATE_RELEASE = 1;
    private static final int STATE_REFRESHING = 2;

    private LoadingListener mLoadingListener;
    private WrapAdapter mWrapAdapter;
    private boolean loadingMoreEnabled = true;
    private boolean isLoadingData = false;
    private boolean isRefreshing = false;

    private int headerHeight = 0;
    private int headerState = STATE_PULL;
    private float mLastY = -1;

    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (mWrapAdapter != null) {
                mWrapAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            mWrapAdapter.notifyItemRangeChanged(positionStart + 1, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            mWrapAdapter.notifyItemRangeInserted(positionStart + 1, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            mWrapAdapter.notifyItemRangeRemoved(positionStart + 1, itemCount);
        }
    };

    /**
     * Only the layout-inflation constructor exists here, so this view cannot be built in code from
     * a Context alone as the library's can.
     */
    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    /**
     * Turning it off also ends a load in progress and removes the footer row.
     */
    public void setLoadingMoreEnabled(boolean enabled) {
        if (!enabled) {
            isLoadingData = false;
        }
        if (loadingMoreEnabled != enabled) {
            loadingMoreEnabled = enabled;
            if (mWrapAdapter != null) {
                mWrapAdapter.notifyDataSetChanged();
            }
        }
        updateFooters();
    }

    public void loadMoreComplete() {
        isLoadingData = false;
        updateFooters();
    }

    /**
     * The header collapses to zero height at once here; the library's header scrolls back smoothly
     * after a refresh.
     */
    public void refreshComplete() {
        isRefreshing = false;
        headerState = STATE_PULL;
        headerHeight = 0;
        updateHeaders();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mWrapAdapter != null) {
            mWrapAdapter.adapter.unregisterAdapterDataObserver(mDataObserver);
        }
        if (adapter == null) {
            mWrapAdapter = null;
            super.setAdapter(null);
            return;
        }
        mWrapAdapter = new WrapAdapter(adapter);
        super.setAdapter(mWrapAdapter);
        adapter.registerAdapterDataObserver(mDataObserver);
    }

    /**
     * A grid gives the header and footer rows its full width.
     */
    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) layout;
            final GridLayoutManager.SpanSizeLookup rowLookup = gridManager.getSpanSizeLookup();
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (mWrapAdapter == null) {
                        return rowLookup.getSpanSize(position);
                    }
                    if (mWrapAdapter.isHeader(position) || mWrapAdapter.isFooter(position)) {
                        return gridManager.getSpanCount();
                    }
                    return rowLookup.getSpanSize(position - 1);
                }
            });
        }
    }

    // ------------------------------------------------------------------ pull to refresh

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (canPull()) {
                    onPull(deltaY / DRAG_RATE);
                    if (headerHeight > 0) {
                        // The pull is shown by the header; the list itself does not scroll.
                        return false;
                    }
                }
                break;
            default:
                mLastY = -1;
                if (canPull()) {
                    onRelease();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean canPull() {
        return mLoadingListener != null && !isRefreshing && findHeaderView() != null
                && findHeaderView().getTop() >= 0;
    }

    private void onPull(float delta) {
        if (headerHeight <= 0 && delta <= 0) {
            return;
        }
        headerHeight = Math.max(0, (int) (headerHeight + delta));
        headerState = headerHeight >= refreshHeight() ? STATE_RELEASE : STATE_PULL;
        updateHeaders();
    }

    private void onRelease() {
        if (headerHeight <= 0) {
            return;
        }
        if (headerState == STATE_RELEASE) {
            isRefreshing = true;
            headerState = STATE_REFRESHING;
            headerHeight = refreshHeight();
            updateHeaders();
            mLoadingListener.onRefresh();
        } else {
            headerHeight = 0;
            updateHeaders();
        }
    }

    private int refreshHeight() {
        return dp(HEADER_HEIGHT_DP);
    }

    private View findHeaderView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RefreshHeaderView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private void updateHeaders() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RefreshHeaderView) {
                ((RefreshHeaderView) getChildAt(i)).show(headerHeight, headerState);
            }
        }
    }

    // ------------------------------------------------------------------ load more

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy > 0) {
            checkLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    /**
     * Starts a load when the last row is on screen and the list has been scrolled away from its
     * top (a list that fits on the screen cannot be scrolled to load more).
     */
    private void checkLoadMore() {
        if (mLoadingListener == null || mWrapAdapter == null || !loadingMoreEnabled || isLoadingData
                || isRefreshing || mWrapAdapter.adapter.getItemCount() == 0) {
            return;
        }
        int lastRow = mWrapAdapter.getItemCount() - 2;
        if (findLastVisiblePosition() >= lastRow && canScrollVertically(-1)) {
            isLoadingData = true;
            updateFooters();
            post(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingListener != null) {
                        mLoadingListener.onLoadMore();
                    }
                }
            });
        }
    }

    /**
     * Only LinearLayoutManager and its GridLayoutManager subclass are handled. Any other layout
     * manager gives -1, so checkLoadMore never starts a load. The library also reads the last
     * visible positions of a StaggeredGridLayoutManager.
     */
    private int findLastVisiblePosition() {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return -1;
    }

    private void updateFooters() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LoadingFooterView) {
                ((LoadingFooterView) getChildAt(i)).show(isLoadingData);
            }
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // ------------------------------------------------------------------ header, footer, adapter

    private class RefreshHeaderView extends TextView {
        RefreshHeaderView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setTextColor(Color.DKGRAY);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }

        void show(int height, int state) {
            switch (state) {
                case STATE_RELEASE:
                    setText("Release to refresh");
                    break;
                case STATE_REFRESHING:
                    setText("Refreshing…");
                    break;
                default:
                    setText("Pull down to refresh");
                    break;
            }
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null && params.height != height) {
                params.height = height;
                setLayoutParams(params);
            }
        }
    }

    private class LoadingFooterView extends TextView {
        LoadingFooterView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setTextColor(Color.DKGRAY);
            setText("Loading more…");
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }

        void show(boolean loading) {
            int height = loading ? dp(HEADER_HEIGHT_DP) : 0;
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null && params.height != height) {
                params.height = height;
                setLayoutParams(params);
            }
        }
    }

    private static class SimpleViewHolder extends ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    @SuppressWarnings("unchecked")
    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter adapter;

        WrapAdapter(Adapter adapter) {
            this.adapter = adapter;
        }

        boolean isHeader(int position) {
            return position == 0;
        }

        boolean isFooter(int position) {
            return loadingMoreEnabled && position == getItemCount() - 1;
        }

        @Override
        public int getItemCount() {
            return adapter.getItemCount() + 1 + (loadingMoreEnabled ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (isHeader(position)) {
                return TYPE_REFRESH_HEADER;
            }
            if (isFooter(position)) {
                return TYPE_FOOTER;
            }
            return adapter.getItemViewType(position - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH_HEADER) {
                return new SimpleViewHolder(new RefreshHeaderView(parent.getContext()));
            }
            if (viewType == TYPE_FOOTER) {
                return new SimpleViewHolder(new LoadingFooterView(parent.getContext()));
            }
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder.itemView instanceof RefreshHeaderView) {
                ((RefreshHeaderView) holder.itemView).show(headerHeight, headerState);
            } else if (holder.itemView instanceof LoadingFooterView) {
                ((LoadingFooterView) holder.itemView).show(isLoadingData);
            } else {
                adapter.onBindViewHolder(holder, position - 1);
            }
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            if (holder.itemView instanceof RefreshHeaderView) {
                ((RefreshHeaderView) holder.itemView).show(headerHeight, headerState);
            } else if (holder.itemView instanceof LoadingFooterView) {
                ((LoadingFooterView) holder.itemView).show(isLoadingData);
            }
        }
    }
}
