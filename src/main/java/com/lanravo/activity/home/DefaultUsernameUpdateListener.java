/*
 * Handles a username change submitted from the update dialog. The new name is compared with the
 * stored user's name, ignoring case. If they match, an alert is shown and no request is made.
 * Otherwise the user is patched through the API while a progress modal is shown. On success, chat
 * is disconnected, the React side is told to refresh, the returned user is stored, and the account
 * entry is renamed. `updateUsername` sets `authController`, which the success callback then reads.
 */
package com.lanravo.activity.home;

import android.support.v7.app.AppCompatActivity;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DefaultUsernameUpdateListener implements UpdateUsernameDialog.UsernameUpdateListener {

    /**
     * Assigned on each `updateUsername` call and used later in the asynchronous success callback.
     */
    private AccountAuthController authController;
    private final AppCompatActivity mActivity;
    private boolean canUpdateUsername;

    public DefaultUsernameUpdateListener(AppCompatActivity activity){ mActivity = activity; }

    @Override
    public void updateUsername(final String updatedUsername){
        authController = AccountAuthController.getInstance(mActivity);
        UserApi.UserPatch userPatch = new UserApi.UserPatch();
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(mActivity);
        User user = userPrefs.getUser();
        final String oldUserName = user.getUsername();
        userPatch.username = updatedUsername;
        final String userId = user.getId();
        // only patch when the new name differs from the current one, ignoring case
        if(!updatedUsername.toLowerCase().equals(oldUserName.toLowerCase())){
            // For example, stored "Player1" and new "player1" both lowercase to "player1". That
            // case goes to the alert branch and sends no request.
            patchUpdatedUser(updatedUsername, userPatch, oldUserName, userId);
        }
        else {
            GeneralAlertDialog alertDialog  = GeneralAlertDialog.newInstance(mActivity.getString(R.string.skz_username_already_exists));
            alertDialog.setShowCancelButton(false);
            alertDialog.setShowOkButton(true);
            alertDialog.show(mActivity.getSupportFragmentManager());
        }
    }

    private void patchUpdatedUser(final String updatedUsername, UserApi.UserPatch userPatch, final String oldUserName, final String userId){
        // show progress while the user is being updated
        ProgressModalDialog.show(mActivity.getSupportFragmentManager());
        // Both callbacks dismiss the progress modal shown just above before doing anything else.
        LanravoApplicationDelegate.getApiClient().user().updateUser(userId, userPatch, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                ProgressModalDialog.dismiss(mActivity.getSupportFragmentManager());
                //To disconnect the chat client
                LanravoModule.disconnectChat();
                // tell the React side to refresh the user summary
                HomeActivity.emitRCTDeviceEvent("UpdateUserSummary");

                // The user returned by the server replaces the stored one. The account entry under
                // the old name is then renamed to the requested name.
                LanravoUserPreferences.instance(mActivity).updateUser(user);
                authController.updateUserName(oldUserName, updatedUsername);
                GeneralAlertDialog.newInstance(R.string.skz_username_update_successful, false, true)
                        .show(mActivity.getSupportFragmentManager());
                canUpdateUsername = false;
            }

            @Override
            public void failure(RetrofitError error) {
                // update failed, show the error
                ProgressModalDialog.dismiss(mActivity.getSupportFragmentManager());
                // Every failure shows the same message, whatever error came back.
                GeneralAlertDialog alertDialog  = GeneralAlertDialog.newInstance(mActivity.getString(R.string.skz_username_already_exists));
                alertDialog.setShowCancelButton(false);
                alertDialog.setShowOkButton(true);
                alertDialog.show(mActivity.getSupportFragmentManager());
            }
        });
    }
}
