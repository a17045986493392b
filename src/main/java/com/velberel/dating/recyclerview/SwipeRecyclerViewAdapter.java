/*
 * Subclasses give the data count through GetItemCount and must build and bind every row, including
 * the trailing one, because onCreateViewHolder and onBindViewHolder pass all positions straight
 * through. The view type of the last row is theirs to choose. SwipeRecyclerView reads and writes
 * the protected fields.
 */
package com.velberel.dating.recyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velberel.dating.R;

/**
 * Base adapter of the SwipeRecyclerView lists. It adds one row after the data: the loading
 * footer when the rows fill the list (isFullScreen), otherwise an empty row.
 */
public abstract class SwipeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Both are set by SwipeRecyclerView: after layout, and by completeAllLoad.
    protected boolean isFullScreen;
    protected boolean isComplete;
    /**
     * Read by completeAllLoad to stop and hide the footer image. It stays null unless a subclass
     * stores its footer holder here.
     */
    protected FooterViewHolder footerHolder;

    /** The number of data rows, without the trailing row. */
    public abstract int GetItemCount();

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        // Always one more than the data count, so with no data the only row is the trailing one.
        return GetItemCount() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItemViewHolder(holder, position);
    }

    /** Holder of R.layout.refresh_footer. */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public RotateImageView footerRiv;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerRiv = itemView.findViewById(R.id.footerRiv);
        }
    }

    /** Holder of the empty last row of a list shorter than the screen. */
    public static class NullViewHolder extends RecyclerView.ViewHolder {
        public NullViewHolder(View itemView) {
            super(itemView);
        }
    }
}
