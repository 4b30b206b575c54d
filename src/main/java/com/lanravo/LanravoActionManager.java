/*
 * Handles two account actions. The withdraw check logs and tracks a menu event, then answers by
 * whether the stored user's email is verified. Logout first notifies the client side under a
 * progress dialog: it cancels sync matchmaking, sends the logout event and disconnects chat. One
 * second later it wipes the database, the preferences and the Firebase instance ID, then exits
 * Lanravo. Both logout steps use the current HomeActivity's fragment manager, so one must exist.
 */
package com.lanravo;

import android.content.Context;
import android.os.Handler;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LanravoActionManager {
  @Inject public LanravoActionManager() {}

  /** Determines if a user can withdraw money from their wallet. */
  public boolean canWithdraw(Context context) {
    ContraUtils.log(getClass().getSimpleName(), "d",
        String.format("trackEventForUser: MENU_ACCOUNT_WITHDRAW"));
    LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_ACCOUNT_WITHDRAW");
    // The event is tracked on every call; only the email verification decides the answer.
    return isUserEmailVerified(context);
  }

  /** Checks if the user's email is verified. */
  private boolean isUserEmailVerified(Context context) {
    User user = LanravoUserPreferences.instance(context).getUser();
    ContraUtils.log(getClass().getSimpleName(), "d", String.format("User: %s", user));
    // Requires a stored user.
    return user.isEmailVerified();
  }

  /** Defines the actions required to handle a request for the user to log out. */
  public void logOut() {
    final HomeActivity homeActivity = HomeActivity.getHomeActivity();

    // Client notification and the progress dialog go first; the data wipe is deferred inside the
    // next call.
    handleLogoutEvents(homeActivity);
    handleLogoutPrefsAndDB(homeActivity);
  }

  private void handleLogoutEvents(final HomeActivity activity) {
    // Cancel sync matchmaking for the user logging out.
    LanravoModule.sendUserLogOutCancelSyncMatchmaking();
    // Show progress dialog.
    ProgressModalDialog.show(activity.getHomeFragmentManager());
    // Send Logout EVENT to the client.
    LanravoModule.sendUserLogOutEvent();
    // Disconnect chat.
    LanravoModule.disconnectChat();
  }

  private void handleLogoutPrefsAndDB(final HomeActivity homeActivity) {
    // The Handler posts to the calling thread's looper, so this runs 1000 ms later on that thread.
    new Handler().postDelayed(
        new Runnable() {
          @Override public void run() {
            LanravoDBHelper.getInstance(homeActivity).clearDB();
            final LanravoUserPreferences lanravoUserPreferences =
                LanravoUserPreferences.instance(homeActivity);
            final LanravoPreferences lanravoPreferences = LanravoPreferences.instance(homeActivity);
            try {
              // A failure here is only logged and does not stop the rest of the logout.
              FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (Exception e) {
              ContraUtils.log(getClass().getSimpleName(), "d", "Cannot delete instance ID");
            }
            lanravoPreferences.clearPrefs();

            // Marks the first-time and tutorial flags as seen, so they are not shown again.
            lanravoUserPreferences.setSeenFTUE(true);
            lanravoUserPreferences.setSeenStoreTutorial(true);
            lanravoUserPreferences.setSeenMainTutorial(true);
            lanravoUserPreferences.setSeenCashTutorial(true);

            // Closes the dialog opened in handleLogoutEvents before leaving Lanravo.
            ProgressModalDialog.dismiss(homeActivity.getHomeFragmentManager());
            GameUtils.exitLanravo(homeActivity);
          }
        }, 1000);
  }
}
