package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * PENDING (delete when the dialogs area's src/main/java/com/lanravo/fragment/dialog/
 * GeneralAlertDialog.java lands): LanravoOTAPackage shows its "unverified code" alert through
 * GeneralAlertDialog, which the dialogs area writes in full. This holds only what that alert uses:
 * title, message and OK from string resources, an optional Cancel, and the listener.
 */
public class GeneralAlertDialog extends DialogFragment {
    private static final String TAG = "GeneralAlertDialog";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE = "positive";

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener mListener;
    private boolean mShowCancelButton = true;

    public static GeneralAlertDialog newInstance(int titleRes, int messageRes, int positiveRes) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE, titleRes);
        args.putInt(MESSAGE, messageRes);
        args.putInt(POSITIVE, positiveRes);
        dialog.setArguments(args);
        return dialog;
    }

    public void setShowCancelButton(boolean showCancelButton) {
        mShowCancelButton = showCancelButton;
    }

    public void setListener(NoticeDialogListener listener) {
        mListener = listener;
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(TITLE))
                .setMessage(getArguments().getInt(MESSAGE))
                .setPositiveButton(getArguments().getInt(POSITIVE), (d, which) -> {
                    if (mListener != null) {
                        mListener.onDialogPositiveClick(this);
                    }
                });
        if (mShowCancelButton) {
            builder.setNegativeButton(android.R.string.cancel, (d, which) -> {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(this);
                }
            });
        }
        return builder.create();
    }
}
