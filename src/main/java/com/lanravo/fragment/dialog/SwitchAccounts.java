package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * Offered when the session can no longer be used (no grant, or answers that cannot be read): Sign
 * in ends the current session (stored data, grant and user) and opens the welcome screen on
 * sign-in; Cancel closes the dialog, and also leaves the current screen when exit-on-cancel is set.
 */
public class SwitchAccounts extends DialogFragment {

    private static final String ARG_EXIT_ON_CANCEL = ".exitOnCancel";

    public void setExitOnCancel(boolean exitOnCancel) {
        // Arguments are made on first use; the flag is kept there so it survives recreation.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putBoolean(ARG_EXIT_ON_CANCEL, exitOnCancel);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_switch_accounts_title)
                .setMessage(R.string.skz_switch_accounts_message)
                .setPositiveButton(R.string.skz_switch_accounts_sign_in, (d, which) -> switchAccount())
                .setNegativeButton(R.string.skz_cancel, (d, which) -> onCancel(d))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        FragmentActivity activity = getActivity();
        // False when the flag was never set, so by default only the dialog closes.
        if (activity != null && getArguments() != null && getArguments().getBoolean(ARG_EXIT_ON_CANCEL)) {
            activity.finish();
        }
    }

    private void switchAccount() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Storage, grant and user are cleared before the welcome screen starts, so it finds no
        // session.
        LanravoDBHelper.getInstance(activity).clearDB();
        LanravoPreferences.instance(activity).clearPrefs();
        LanravoUserPreferences.instance(activity).updateUser(null);

        Intent intent = new Intent(activity, WelcomeActivity.class);
        intent.putExtra(WelcomeActivity.SIGN_IN_EXISTING, true);
        // If the welcome screen is already in the task, the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // The current screen is finished as well, so back does not return to it.
        activity.finish();
    }
}
