package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The blocking spinner. One per fragment manager: show does nothing while one is up, dismiss does
 * nothing when none is. Both accept a null or destroyed manager and work after the state is saved.
 */
public class ProgressModalDialog extends OverlayDialogFragment {

    private static final String TAG = "ProgressModalDialog";
    private static final String ARG_MESSAGE = ".message";

    /**
     * The modal last shown on each manager: its add is committed asynchronously, so until it runs
     * the manager cannot find it by tag.
     */
    private static final Map<FragmentManager, ProgressModalDialog> sShown = new WeakHashMap<>();

    /** Set once dismissal is asked for; the removal itself is committed asynchronously. */
    private boolean mDismissRequested;

    public static void show(FragmentManager fm) {
        show(null, fm);
    }

    public static void show(String message, FragmentManager fm) {
        // find also sees a modal whose add is still pending, so two quick calls add only one.
        if (fm == null || fm.isDestroyed() || find(fm) != null) {
            return;
        }
        ProgressModalDialog dialog = new ProgressModalDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        // Recorded before the commit, because the pending add cannot be found by tag until it
        // runs.
        sShown.put(fm, dialog);
        // Allowing state loss lets it show after the state is saved; such a modal may then not
        // come back after recreation.
        fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    public static void dismiss(FragmentManager fm) {
        if (fm == null || fm.isDestroyed()) {
            return;
        }
        ProgressModalDialog dialog = find(fm);
        if (dialog != null) {
            // Marked so find skips it while its removal is pending, letting a later show add a new
            // one.
            dialog.mDismissRequested = true;
            sShown.remove(fm);
            // Removed through the manager: the add may still be pending, and then the dialog has
            // no manager of its own to dismiss itself with.
            fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
        }
    }

    private static ProgressModalDialog find(FragmentManager fm) {
        Fragment f = sShown.get(fm);
        if (f == null) {
            // Falls back to a modal the map does not record, such as one the manager restored
            // under TAG.
            f = fm.findFragmentByTag(TAG);
        }
        // A modal already asked to dismiss counts as gone.
        if (f instanceof ProgressModalDialog && !((ProgressModalDialog) f).mDismissRequested) {
            return (ProgressModalDialog) f;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.skz_progress_modal, container, false);
        // With no arguments or no message the text view is hidden and only the spinner shows.
        String message = getArguments() == null ? null : getArguments().getString(ARG_MESSAGE);
        TextView text = byId(view, R.id.skz_progress_message);
        text.setText(message);
        text.setVisibility(message == null ? View.GONE : View.VISIBLE);
        return view;
    }
}
