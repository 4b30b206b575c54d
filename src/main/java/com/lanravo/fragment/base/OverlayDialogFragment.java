package com.lanravo.fragment.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * DialogFragment for the SDK's overlays: a window with no title and a transparent background, so
 * the subclass's own layout is all that shows, optionally stretched over the whole screen. It can
 * also be added to a container as a plain fragment (no dialog then).
 */
public class OverlayDialogFragment extends DialogFragment {

    private boolean mFullscreen;

    @SuppressWarnings("unchecked")
    public static <T extends View> T byId(View root, int id) {
        return (T) root.findViewById(id);
    }

    /** Looks up the view and gives it the click listener. */
    public static <T extends View> T byIdWithClick(View root, int id, View.OnClickListener listener) {
        T view = byId(root, id);
        view.setOnClickListener(listener);
        return view;
    }

    /** Takes effect when the window is laid out (onStart), so it may be set up to then. */
    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
        // Before the dialog exists this does nothing; onStart applies the stored value.
        applyWindowSize();
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is no dialog when the fragment is added to a container.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Before the content is set, which DialogFragment does after onCreateView.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Subclasses call this for the window setup and return their own view.
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // After super, which shows the dialog, so the window exists to be sized.
        applyWindowSize();
    }

    private void applyWindowSize() {
        if (mFullscreen && getDialog() != null && getDialog().getWindow() != null) {
            // Without fullscreen the dialog keeps the size of its content.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
