/*
 * Keeps vertical scrolling from taking sideways drags. The touch-down point of each gesture is
 * stored, and a later move whose horizontal distance from it exceeds the vertical one is not
 * intercepted, so child views get it.
 */
package com.velberel.dating.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {
    private float mDownPosX = 0f;
    private float mDownPosY = 0f;

    public VerticalScrollView(Context context) {
        super(context);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reset on each down event, so every later move is measured from the start of the
                // current gesture.
                mDownPosX = x;
                mDownPosY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                final float dx = x - mDownPosX;
                final float dy = y - mDownPosY;
                // mostly horizontal drags are left to the children
                if (Math.abs(dx) > Math.abs(dy)) {
                    return false;
                }

        }
        // Down events, vertical-dominant moves and other actions reach the normal ScrollView
        // logic; a tie such as dx = dy = 5 counts as vertical.
        return super.onInterceptTouchEvent(event);
    }
}
