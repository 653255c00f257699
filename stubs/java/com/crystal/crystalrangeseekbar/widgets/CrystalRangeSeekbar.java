package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * Stand-in for CrystalRangeSeekbar (com.crystal:crystalrangeseekbar), which can't be had here: it
 * is published only on JCenter, which no longer serves it. A small working replacement with the
 * members the app calls.
 *
 * A horizontal bar over the whole numbers 0 to 100 (the library's default range) with two thumbs.
 * Dragging moves the thumb nearer to the finger; the thumbs cannot pass each other. The listener
 * hears the values when it is set and on every change, as in the library.
 */
public class CrystalRangeSeekbar extends View {

    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 100;
    private static final int THUMB_RADIUS_DP = 10;
    private static final int BAR_HEIGHT_DP = 4;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int selectedMin = MIN_VALUE;
    private int selectedMax = MAX_VALUE;
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener onRangeSeekbarChangeListener;

    /**
     * The layout's attributes go only to View, so any range, colours or sizes set in XML are
     * ignored, unlike the library, which reads its own attributes from them.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.LTGRAY);
        rangePaint.setColor(Color.DKGRAY);
        thumbPaint.setColor(Color.BLACK);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        onRangeSeekbarChangeListener = listener;
        notifyListener();
    }

    public Number getSelectedMinValue() {
        return selectedMin;
    }

    public Number getSelectedMaxValue() {
        return selectedMax;
    }

    private void notifyListener() {
        if (onRangeSeekbarChangeListener != null) {
            onRangeSeekbarChangeListener.valueChanged(selectedMin, selectedMax);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float barLeft() {
        return getPaddingLeft() + dp(THUMB_RADIUS_DP);
    }

    private float barWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * dp(THUMB_RADIUS_DP));
    }

    private float valueToX(int value) {
        return barLeft() + barWidth() * (value - MIN_VALUE) / (float) (MAX_VALUE - MIN_VALUE);
    }

    private int xToValue(float x) {
        float fraction = (x - barLeft()) / barWidth();
        fraction = Math.max(0f, Math.min(1f, fraction));
        return Math.round(MIN_VALUE + fraction * (MAX_VALUE - MIN_VALUE));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + dp(200);
        int height = getPaddingTop() + getPaddingBottom() + 2 * dp(THUMB_RADIUS_DP) + dp(8);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = dp(BAR_HEIGHT_DP) / 2f;
        canvas.drawRect(barLeft(), centerY - half, barLeft() + barWidth(), centerY + half, barPaint);
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        canvas.drawRect(minX, centerY - half, maxX, centerY + half, rangePaint);
        canvas.drawCircle(minX, centerY, dp(THUMB_RADIUS_DP), thumbPaint);
        canvas.drawCircle(maxX, centerY, dp(THUMB_RADIUS_DP), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int value = xToValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb follows the finger; when both sit on the same value, the one
                // that still has room in the finger's direction is taken.
                int toMin = Math.abs(value - selectedMin);
                int toMax = Math.abs(value - selectedMax);
                draggingMin = toMin < toMax || (toMin == toMax && value < selectedMin);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(value);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveThumb(int value) {
        int oldMin = selectedMin;
        int oldMax = selectedMax;
        if (draggingMin) {
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        if (oldMin != selectedMin || oldMax != selectedMax) {
            invalidate();
            notifyListener();
        }
    }
}
