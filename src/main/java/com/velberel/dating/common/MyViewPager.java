/*
 * Decides for each gesture who scrolls. On ACTION_DOWN it records the point and stops the parent
 * from intercepting; on each move it lets the parent intercept again only when the vertical
 * distance from the down point exceeds the horizontal one.
 */
package com.velberel.dating.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Photo pager inside a vertical list: a horizontal drag stays with the pager, a vertical one
 * goes to the list and the refresh layout around it.
 */
public class MyViewPager extends ViewPager {
    private float downX, downY;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getParent() != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
                // Ties stay with the pager; a move of dx 5 and dy 30 releases the gesture to the
                // parent.
                getParent().requestDisallowInterceptTouchEvent(dx >= dy);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
