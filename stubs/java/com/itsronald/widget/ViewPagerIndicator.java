/*
 * Dots use fixed sizes and two paints, and the selected dot jumps to the new page on
 * onPageSelected. The library instead animates its dots while pages scroll.
 */
package com.itsronald.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Stand-in for ViewPagerIndicator (com.itsronald.android:viewpagerindicator), which can't be had
 * here: it is published only on JCenter, which no longer serves it. A small working replacement
 * with the members the app calls.
 *
 * A row of dots, one per page, with the current page's dot in the selected colour. As in the
 * library, it follows the ViewPager it is placed in as a child (a pager decoration, e.g. with
 * layout_gravity="bottom").
 */
@ViewPager.DecorView
public class ViewPagerIndicator extends View {

    private static final int DOT_DIAMETER_DP = 8;
    private static final int DOT_GAP_DP = 8;

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager pager;
    private PagerAdapter adapter;
    private int selected;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pageCountChanged();
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selected = position;
            invalidate();
        }
    };

    private final ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter,
                                     @Nullable PagerAdapter newAdapter) {
            setAdapter(newAdapter);
        }
    };

    /**
     * Only View's own attributes are read from attrs, so dot attributes the library takes from
     * layout XML, such as radius, padding and colours, have no effect here. Colours change only
     * through the two setters.
     */
    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setColor(Color.DKGRAY);
        unselectedPaint.setColor(Color.LTGRAY);
    }

    public void setSelectedDotColor(int color) {
        selectedPaint.setColor(color);
        invalidate();
    }

    public void setUnselectedDotColor(int color) {
        unselectedPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewPager found = findPager();
        if (found != null) {
            pager = found;
            pager.addOnPageChangeListener(pageChangeListener);
            pager.addOnAdapterChangeListener(adapterChangeListener);
            setAdapter(pager.getAdapter());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
            pager.removeOnAdapterChangeListener(adapterChangeListener);
            pager = null;
        }
        setAdapter(null);
        super.onDetachedFromWindow();
    }

    private ViewPager findPager() {
        return getParent() instanceof ViewPager ? (ViewPager) getParent() : null;
    }

    private void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        pageCountChanged();
    }

    private void pageCountChanged() {
        selected = pager != null ? pager.getCurrentItem() : 0;
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        int width = getPaddingLeft() + getPaddingRight() + Math.max(0, count * dp(DOT_DIAMETER_DP) + (count - 1) * dp(DOT_GAP_DP));
        int height = getPaddingTop() + getPaddingBottom() + dp(DOT_DIAMETER_DP) + 2 * dp(DOT_GAP_DP);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float radius = dp(DOT_DIAMETER_DP) / 2f;
        float step = dp(DOT_DIAMETER_DP) + dp(DOT_GAP_DP);
        float rowWidth = count * dp(DOT_DIAMETER_DP) + (count - 1) * dp(DOT_GAP_DP);
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + radius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * step, centerY, radius, i == selected ? selectedPaint : unselectedPaint);
        }
    }
}
