package com.lanravo.fragment.base;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the SDK's plain fragments: typed view lookups.
 */
public class BaseLanravoFragment extends Fragment {

    @SuppressWarnings("unchecked")
    protected static <T extends View> T byId(View root, int id) {
        // Unchecked: the caller's type must match the view, or the assignment throws
        // ClassCastException. Null when the id is not under root.
        return (T) root.findViewById(id);
    }

    /** Looks up the view and gives it the click listener. */
    protected static <T extends View> T byIdWithClick(View root, int id, View.OnClickListener listener) {
        T view = byId(root, id);
        // Throws NullPointerException when the id is not found.
        view.setOnClickListener(listener);
        return view;
    }
}
