/*
 * A GridView that records whether it is between a measure pass and the following layout pass in
 * the public isOnMeasure flag.
 */
package com.velberel.dating.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView1 extends GridView {
    public MyGridView1(Context context) {
        super(context);
    }
    public MyGridView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MyGridView1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Becomes true at each onMeasure and stays true until the next onLayout, including across
     * repeated measures before layout.
     */
    public boolean isOnMeasure;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        isOnMeasure = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        isOnMeasure = false;
        super.onLayout(changed, l, t, r, b);
    }
}
