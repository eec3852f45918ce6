package com.ixrotor.android.mln.streams.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Makes the holders of one kind of stream cell.
 */
public interface ViewHolderFactory<VH extends RecyclerView.ViewHolder> {
    /**
     * A new holder whose view is made for, but not added to, {@code parent}.
     */
    VH createViewHolder(ViewGroup parent);

    /**
     * The class of the holders made; a factory that does not name it gives ViewHolder.
     */
    @SuppressWarnings("unchecked")
    default Class<VH> getViewHolderType() {
        return (Class<VH>) (Class<?>) RecyclerView.ViewHolder.class;
    }
}
