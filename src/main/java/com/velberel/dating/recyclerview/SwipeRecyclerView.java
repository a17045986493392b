/*
 * Ties three signals together: scroll events call checkLoad, each layout decides whether the rows
 * overflow and tells the adapter, and the refresh layout's callback reaches the listener's
 * onRefresh. isLoading keeps onUpLoad from firing twice. completeLoad, completeAllLoad, a refresh,
 * a new adapter or the start of a drag each clear it. isFullScreen and isComplete live in the
 * adapter, so a new adapter starts fresh.
 */
package com.velberel.dating.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * RecyclerView with pull-to-refresh (through the given SwipeRefreshLayout) and load-more: when
 * the last row (the footer) shows in a full list, onUpLoad is called once until completeLoad.
 * Its adapter must be a SwipeRecyclerViewAdapter.
 */
public class SwipeRecyclerView extends RecyclerView {
    private OnRefreshAndLoadListener listener;
    /**
     * True from the moment onUpLoad is posted until one of those resets; while it is true,
     * checkLoad does nothing.
     */
    private boolean isLoading;

    public interface OnRefreshAndLoadListener {
        void onRefresh();

        void onUpLoad();
    }

    public SwipeRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A new drag may retry a load whose answer never came.
                if (newState == SCROLL_STATE_DRAGGING) {
                    isLoading = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkLoad();
            }
        });
    }

    public void setOnRefreshAndLoadListener(SwipeRefreshLayout refreshLayout, OnRefreshAndLoadListener l) {
        listener = l;
        if (refreshLayout != null) {
            // Replaces any refresh listener already on the layout, and a refresh clears isLoading
            // before the callback runs.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    isLoading = false;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
            });
        }
    }

    /** Ends this load-more round; more pages may follow. */
    public void completeLoad() {
        isLoading = false;
    }

    /** No more pages: the footer stops and onUpLoad is no longer called. */
    public void completeAllLoad(String msg) {
        isLoading = false;
        SwipeRecyclerViewAdapter a = swipeAdapter();
        if (a != null) {
            a.isComplete = true;
            // The footer image is stopped and hidden only when the adapter holds a footer holder
            // with that image. Either way, isComplete stops checkLoad for good.
            if (a.footerHolder != null && a.footerHolder.footerRiv != null) {
                a.footerHolder.footerRiv.stopRotate();
                a.footerHolder.footerRiv.setVisibility(GONE);
            }
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        isLoading = false;
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final SwipeRecyclerViewAdapter a = swipeAdapter();
        if (a == null) {
            return;
        }
        // A list that can scroll either way overflows the view. One that fits cannot scroll, and
        // it shows the empty row instead of the footer.
        boolean full = canScrollVertically(1) || canScrollVertically(-1);
        if (full != a.isFullScreen) {
            a.isFullScreen = full;
            // The last row changes between the empty row and the footer.
            post(new Runnable() {
                @Override
                public void run() {
                    // The adapter may have been replaced before the post runs, and then the old
                    // one is not notified.
                    if (getAdapter() == a) {
                        a.notifyItemChanged(a.getItemCount() - 1);
                    }
                }
            });
        }
    }

    private void checkLoad() {
        SwipeRecyclerViewAdapter a = swipeAdapter();
        if (a == null || listener == null || isLoading || a.isComplete || !a.isFullScreen
                || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        // For example, 20 data rows give 21 items, so seeing position 20, the footer, starts a
        // load.
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        if (last != NO_POSITION && last == a.getItemCount() - 1) {
            // Set at once, before the post, so scroll events in between do not post a second call.
            isLoading = true;
            // Posted: this may run inside a layout pass.
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpLoad();
                }
            });
        }
    }

    private SwipeRecyclerViewAdapter swipeAdapter() {
        return getAdapter() instanceof SwipeRecyclerViewAdapter ? (SwipeRecyclerViewAdapter) getAdapter() : null;
    }
}
