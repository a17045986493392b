/*
 * Draws and drives a two-thumb range bar. setPos and touch events move the two CircleIndicator
 * positions, onDraw maps indexes to x pixels, and each change calls the listener with both
 * indicators. The min thumb always stays at or left of the max thumb. Pixel conversions use
 * getWidth, so they are meaningful only after layout.
 */
package com.velberel.dating.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb age range bar, ages 18..99. Positions are indexes: mark (age) = index + 18.
 * The listener hears every change of a thumb, whether by drag or by setPos.
 */
public class MySeekBar extends View {
    /**
     * A COUNT of 82 gives indexes 0..81, so marks run 18..99.
     */
    private static final int MIN_MARK = 18, COUNT = 82;
    private final CircleIndicator min = new CircleIndicator(0);
    private final CircleIndicator max = new CircleIndicator(COUNT - 1);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * The thumb under the finger from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is
     * null, moves do nothing.
     */
    private CircleIndicator dragging;
    private OnSeekFinishListener listener;

    public interface OnSeekFinishListener {
        void seekPos(CircleIndicator min, CircleIndicator max);
    }

    public static class CircleIndicator {
        private final Point point;

        CircleIndicator(int index) {
            point = new Point(index);
        }

        public Point getPoint() {
            return point;
        }
    }

    public static class Point {
        private int index;

        Point(int index) {
            this.index = index;
        }

        public int getMark() {
            return index + MIN_MARK;
        }
    }

    public MySeekBar(Context context) {
        this(context, null);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Only stores the listener; it is first called on the next change. */
    public void setListener(OnSeekFinishListener listener) {
        this.listener = listener;
    }

    /** Places both thumbs (indexes, age - 18) and tells the listener. */
    public void setPos(int minIndex, int maxIndex) {
        // Reversed arguments are swapped and out-of-range ones clamped, so setPos(90, 10) gives
        // min index 10 (mark 28) and max index 81 (mark 99).
        min.point.index = clamp(Math.min(minIndex, maxIndex));
        max.point.index = clamp(Math.max(minIndex, maxIndex));
        invalidate();
        // Unlike a drag, this notifies even when neither position changed.
        notifyListener();
    }

    private int clamp(int i) {
        return Math.max(0, Math.min(COUNT - 1, i));
    }

    private void notifyListener() {
        if (listener != null) {
            listener.seekPos(min, max);
        }
    }

    private float radius() {
        return 12 * density;
    }

    private float xOf(int index) {
        float r = radius();
        // Thumb centres run from r to the width minus r so whole circles fit. For example, a width
        // of 1000 px at density 2 gives r 24, with index 0 at 24 and index 81 at 976.
        return r + (getWidth() - 2 * r) * index / (COUNT - 1);
    }

    private int indexOf(float x) {
        float r = radius(), w = getWidth() - 2 * r;
        // The inverse of xOf, rounded to the nearest index and clamped; a view no wider than two
        // radii maps every x to 0.
        return w <= 0 ? 0 : clamp(Math.round((x - r) * (COUNT - 1) / w));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height defaults to 40 dp unless the parent's spec fixes or caps it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (40 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f, r = radius();
        paint.setStrokeWidth(4 * density);
        paint.setColor(0xFFE2E2E6);
        canvas.drawLine(r, y, getWidth() - r, y, paint);
        paint.setColor(0xFFE84C7D);
        // The segment between the thumbs is drawn after the full track so it covers it, and the
        // thumbs share its colour.
        canvas.drawLine(xOf(min.point.index), y, xOf(max.point.index), y, paint);
        canvas.drawCircle(xOf(min.point.index), y, r, paint);
        canvas.drawCircle(xOf(max.point.index), y, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexOf(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb follows the finger; on a tie the side decides.
                int dMin = Math.abs(index - min.point.index), dMax = Math.abs(index - max.point.index);
                // Tie example: with both thumbs at index 40, a touch at 30 picks min and a touch
                // at 50 picks max, so stacked thumbs can still be pulled apart.
                dragging = dMin < dMax || (dMin == dMax && index < min.point.index) ? min : max;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
                if (dragging != null) {
                    // Neither thumb can pass the other, and the listener fires only when the index
                    // actually changes.
                    int i = dragging == min ? Math.min(index, max.point.index) : Math.max(index, min.point.index);
                    if (i != dragging.point.index) {
                        dragging.point.index = i;
                        invalidate();
                        notifyListener();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = null;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
