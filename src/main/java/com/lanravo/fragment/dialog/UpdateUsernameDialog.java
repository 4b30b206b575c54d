/*
 * Prefills an edit field with the stored username, checks the trimmed entry against the length
 * bounds when Submit is tapped, and closes before handing a valid name to the listener. A name
 * that is too long or too short opens an alert and leaves this dialog open for another try. Cancel
 * only closes.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * Asks for a new username (2 to 26 characters) and hands it to the listener, which changes it on
 * the server and reports the outcome.
 */
public class UpdateUsernameDialog extends OverlayDialogFragment {

    public interface UsernameUpdateListener {
        void updateUsername(String updatedUsername);
    }

    private static final int MIN_USERNAME_LENGTH = 2;
    private static final int MAX_USERNAME_LENGTH = 26;

    private UsernameUpdateListener mListener;

    public static UpdateUsernameDialog newInstance(UsernameUpdateListener listener) {
        UpdateUsernameDialog dialog = new UpdateUsernameDialog();
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.skz_update_username, container, false);
        EditText username = byId(view, R.id.skz_updated_username);
        // Prefilled only on first creation, so text the field keeps across a recreation is not
        // overwritten with the stored name.
        if (savedInstanceState == null) {
            username.setText(LanravoUserPreferences.instance(getActivity()).getUsername());
        }

        byIdWithClick(view, R.id.skz_update_username_cancel, v -> dismiss());
        byIdWithClick(view, R.id.skz_update_username_submit, v -> {
            // Bounds apply to the trimmed text: " ab " counts as 2 and passes, while " a " counts
            // as 1 and is refused.
            String name = username.getText().toString().trim();
            if (name.length() > MAX_USERNAME_LENGTH) {
                GeneralAlertDialog.newInstance(R.string.skz_username_length_exceed_limit, false, true).show(getFragmentManager());
            } else if (name.length() < MIN_USERNAME_LENGTH) {
                GeneralAlertDialog.newInstance(R.string.skz_username_length_too_short, false, true).show(getFragmentManager());
            } else {
                dismiss();
                // The listener is null when none was passed to newInstance; a valid name then only
                // closes the dialog.
                if (mListener != null) {
                    mListener.updateUsername(name);
                }
            }
        });
        return view;
    }
}
