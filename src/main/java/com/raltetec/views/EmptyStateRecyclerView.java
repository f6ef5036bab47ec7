/*
 * A RecyclerView that shows an empty view when its adapter has no items and hides itself, and does
 * the reverse when items exist. It observes the current adapter so that inserts, removals and full
 * changes update the two visibilities.
 */
package com.raltetec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyStateRecyclerView extends RecyclerView {
    private View emptyView;
    private final AdapterDataObserver observer = new EmptyDataObserver();

    public EmptyStateRecyclerView(Context context) {
        super(context);
    }

    public EmptyStateRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyStateRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Unregisters from the old adapter so that its later changes no longer toggle this view.
        if (oldAdapter != null) oldAdapter.unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        setVisibility();
    }

    private void setVisibility() {
        // Does nothing until both the empty view and an adapter are set, so the two setters can be
        // called in either order.
        if (emptyView == null || getAdapter() == null) return;
        boolean emptyViewVisible = getAdapter().getItemCount() == 0;
        // INVISIBLE keeps each hidden view's layout space, unlike GONE.
        emptyView.setVisibility(emptyViewVisible ? VISIBLE : INVISIBLE);
        setVisibility(emptyViewVisible ? INVISIBLE : VISIBLE);
    }

    public void setEmptyView(View view) {
        this.emptyView = view;
        setVisibility();
    }

    /**
     * Item changes and moves in place keep the count the same, so only these three callbacks
     * affect visibility.
     */
    private class EmptyDataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            setVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            setVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            setVisibility();
        }
    }
}
