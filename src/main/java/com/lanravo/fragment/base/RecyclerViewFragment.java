/*
 * Lets a fragment hold a RecyclerView and its state-saving adapter, and they can be supplied in
 * either order. Whichever of setAdapter, swapAdapter or setRecyclerView runs second binds the two.
 * Saving instance state is handed to the adapter.
 */
package com.lanravo.fragment.base;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanravo.widget.AbstractStateSavingAdapter;

public class RecyclerViewFragment extends BaseLanravoFragment {

    private RecyclerView mRecycler;

    private AbstractStateSavingAdapter mAdapter;

    public void setAdapter(AbstractStateSavingAdapter adapter) {
        this.mAdapter = adapter;

        if (mRecycler != null)
            mRecycler.setAdapter(mAdapter);
    }

    /**
     * Passing false keeps the existing item views instead of removing and recycling them during
     * the swap.
     */
    public void swapAdapter(AbstractStateSavingAdapter adapter) {
        this.mAdapter = adapter;

        if (mRecycler != null)
            mRecycler.swapAdapter(mAdapter, false);
    }

    /**
     * Lets the adapter save its state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // With no adapter, nothing is written to outState.
        if (mAdapter != null) {
            mAdapter.onSaveInstanceState(outState);
        }
    }

    public RecyclerView getRecyclerView() {
        return mRecycler;
    }

    public void setRecyclerView(View view) {
        // Rejects other view types before assigning, so on a bad view mRecycler keeps its previous
        // value.
        if (!(view instanceof RecyclerView))
            throw new ClassCastException("The View passed to setRecyclerView must be a RecyclerView");
        mRecycler = (RecyclerView) view;
        // Binds whatever adapter is currently held, which may still be null until setAdapter is
        // called.
        mRecycler.setAdapter(mAdapter);
    }

    public AbstractStateSavingAdapter getAdapter() {
        return mAdapter;
    }
}
