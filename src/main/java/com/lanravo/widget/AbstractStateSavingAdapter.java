package com.lanravo.widget;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter whose state is kept across recreation: the hosting fragment hands it the
 * outgoing Bundle (see RecyclerViewFragment), and the subclass writes what it needs to rebuild.
 */
public abstract class AbstractStateSavingAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Writes into the hosting fragment's own Bundle, so its keys share that Bundle with the
     * fragment's.
     */
    public abstract void onSaveInstanceState(Bundle outState);
}
