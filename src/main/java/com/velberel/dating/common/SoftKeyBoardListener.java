/*
 * Each setListener call creates an instance that hooks the activity's decor view layout events. On
 * every layout it measures the visible frame and compares it with the last accepted height. The
 * first layout only records that baseline, and the listener receives the size of each accepted
 * change.
 */
package com.velberel.dating.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the soft keyboard showing or hiding, from changes of the window's visible height.
 */
public class SoftKeyBoardListener {
    private final View rootView;
    private int visibleHeight;
    private OnSoftKeyBoardChangeListener listener;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    private SoftKeyBoardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int height = r.height();
                if (visibleHeight == 0) {
                    visibleHeight = height;
                    return;
                }
                // A positive delta means the visible frame shrank because the keyboard appeared.
                // For example, 1800 to 1100 px gives keyBoardShow(700), and back to 1800 gives
                // keyBoardHide(700).
                int delta = visibleHeight - height;
                // Smaller changes are bars or layout, not the keyboard.
                if (Math.abs(delta) <= 200 || listener == null) {
                    return;
                }
                // The baseline moves only on reported changes, so small drifts are measured
                // against the old height.
                visibleHeight = height;
                if (delta > 0) {
                    listener.keyBoardShow(delta);
                } else {
                    listener.keyBoardHide(-delta);
                }
            }
        });
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        new SoftKeyBoardListener(activity).listener = listener;
    }
}
