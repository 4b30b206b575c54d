/*
 * Lets the signed-in user change their password. Both fields reject any typed or pasted text that
 * contains a space character. The update button sends a UserPatch with the new and old passwords
 * for the stored user's id through UserApi, once both fields are non-empty, and shows a progress
 * modal. On success the callback stores the new password with AccountAuthController, closes the
 * progress modal and this dialog, and shows a confirmation alert. On failure it closes the
 * progress modal and logs, leaving this dialog open with the entered values.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import retrofit.Callback;
import retrofit.SkillzError;

public class UpdatePasswordDialog extends OverlayDialogFragment {
    private LanravoUserPreferences mPrefs;
    private EditText mCurrentPassword;
    private EditText mUpdatedPassword;
    private UserApi mUserApi;
    private AccountAuthController authController;

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set on attach, before the views exist, because the update click handler uses both the
        // user id from preferences and the API.
        mPrefs = LanravoUserPreferences.instance(activity);
        mUserApi = LanravoApplicationDelegate.getApiClient().user();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authController = AccountAuthController.getInstance(getContext());
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_update_password, container, false);

        mCurrentPassword = byId(view, R.id.current_password);
        mUpdatedPassword = byId(view, R.id.updated_password);
        Button updateButton = byId(view, R.id.Update_Button);
        Button cancelButton = byId(view, R.id.Cancel_Button);

        cancelButton.setOnClickListener(v -> dismiss());
        updateButton.setOnClickListener(new View.OnClickListener() {
            // The manager is captured when the view is created and later used to show the progress
            // modal.
            final FragmentManager fragmentManager = UpdatePasswordDialog.this.getFragmentManager();

            @Override public void onClick(View v) {
                // An empty field makes the click do nothing; no message is shown.
                if (!isValidString(mUpdatedPassword) || !isValidString(mCurrentPassword))
                    return;
                else {
                    UserApi.UserPatch userPatch = new UserApi.UserPatch();
                    userPatch.password = mUpdatedPassword.getText().toString();
                    userPatch.old_password = mCurrentPassword.getText().toString();
                    ProgressModalDialog.show(fragmentManager);
                    // The progress modal is shown before the request, and both callback paths
                    // dismiss it.
                    mUserApi.updateUser(mPrefs.getUser().getId(), userPatch, getUpdateUserCallback());
                }
            }
        });

        InputFilter filter = new InputFilter() {
            // If any character in the inserted range source[start,end) is a space character, the
            // whole insertion is replaced by "" and so rejected, not stripped. Null keeps the
            // input as typed. Example: pasting "ab c" inserts nothing. Character.isSpaceChar
            // covers Unicode space, line and paragraph separators, not tabs.
            @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                for (int i = start; i < end; i++) {
                    if (Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        // setFilters replaces any filters the layout gave these fields.
        mCurrentPassword.setFilters(new InputFilter[]{filter});
        mUpdatedPassword.setFilters(new InputFilter[]{filter});

        return view;
    }

    /**
     * True only for a non-null field holding at least one character. Spaces cannot occur because
     * the input filter rejects them.
     */
    private Boolean isValidString(EditText editText) {
        Boolean passwordIsValid = false;
        if (editText != null) {
            Editable editable = editText.getText();
            if (editable != null) {
                String passwordString = editable.toString();
                if (passwordString != null && passwordString.length() > 0) {
                    passwordIsValid = true;
                }
            }
        }
        return passwordIsValid;
    }

    private Callback<User> getUpdateUserCallback() {
        final FragmentActivity activity = getActivity();
        // Activity and manager are taken when the request starts, so the callback works with those
        // references.
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<User>(activity) {
            @Override public void success(User user) {


                // Saves the text still in the new-password field under the username the server
                // returned.
                authController.updateAccountPassword(user.getUsername(), mUpdatedPassword.getText().toString());
                ProgressModalDialog.dismiss(fragmentManager);
                dismiss();
                // The alert goes through the captured manager, because this dialog has just been
                // dismissed.
                GeneralAlertDialog.newInstance(R.string.skz_updated_password, false, true, false).show(fragmentManager);
            }

            @Override public void failure(SkillzError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                // Only logs here; the fields keep their values so the user can retry.
                ContraUtils.log("UpdatePasswordDialog", "e", "Error on submit updated password: " + error.getMessage());
            }
        };
    }
}
