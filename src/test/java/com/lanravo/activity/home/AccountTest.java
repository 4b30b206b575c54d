/*
 * Drives home's account destinations through LanravoModule.gotoDestination against a local
 * GameServer. Each test checks the dialogs shown, what the server recorded, the stored preferences
 * and the events sent to the JS side. Each test gets a fresh HomeTestSupport in setUp, which signs
 * up a player and opens HomeActivity; tearDown removes its event listener and stops its server.
 * Results that come back on API callbacks are awaited with ApiTestSupport.await, which keeps
 * draining the main looper until the condition holds or 15 seconds pass.
 */
package com.lanravo.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Account: the account destinations of home against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private HomeTestSupport hub;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        hub = new HomeTestSupport();
        home = hub.openHome();
    }

    @After
    public void tearDown() {
        hub.close();
    }

    /**
     * Returns the view of the dialog fragment a destination shows. "SwitchAccounts" is looked up
     * by its own name, and any other name must start with "Change": "ChangePassword" becomes
     * "Update" + "Password" + "Dialog", i.e. "UpdatePasswordDialog". If no fragment has the
     * derived tag, getView is called on null and the test fails there.
     */
    private View open(String destination) {
        hub.module().gotoDestination(destination, null, null);
        // The destination's fragment transaction runs on the main looper, so it has to be idled
        // before the tag lookup can find the dialog.
        hub.idle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(destination.equals("SwitchAccounts")
                ? destination : "Update" + destination.substring("Change".length()) + "Dialog")).getView();
    }

    @Test
    public void changePasswordReportsAWrongOldPasswordThenSendsTheChange() throws Exception {
        String username = LanravoUserPreferences.instance(home).getUser().getUsername();
        AccountAuthController accounts = AccountAuthController.getInstance(home);
        View dialog = open("ChangePassword");
        for (int id : new int[]{R.id.Cancel_Button, R.id.Update_Button}) {
            View button = dialog.findViewById(id);
            // The laid-out width is read before measure, because measuring with UNSPECIFIED
            // reports the width the label wants without constraint; a shown width at least that
            // large means the label is not clipped.
            int shown = button.getWidth();
            button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertTrue("The button is as wide as its word needs", shown >= button.getMeasuredWidth());
        }
        EditText current = dialog.findViewById(R.id.current_password);
        ((EditText) dialog.findViewById(R.id.updated_password)).setText("newSecret1");

        // With a wrong current password an alert appears and the dialog stays attached, so the
        // player can correct it and submit again.
        current.setText("wrong-one");
        dialog.findViewById(R.id.Update_Button).performClick();
        ApiTestSupport.await(() -> hub.alert() != null);
        assertTrue(dialog.isAttachedToWindow());

        // The stored credential is the player's real current password, so this second submit must
        // succeed.
        current.setText(accounts.getUserCredential(username));
        dialog.findViewById(R.id.Update_Button).performClick();
        // The wait compares against the success text, not just non-null, because the earlier error
        // alert is still under the same GeneralAlertDialog tag.
        ApiTestSupport.await(() -> home.getString(R.string.skz_updated_password).equals(hub.alert()));
        assertEquals("newSecret1", accounts.getUserCredential(username));
        // A fresh login with the new password proves the server took the change; get throws an
        // AssertionError if the login fails.
        ApiTestSupport.Result<Object> login = new ApiTestSupport.Result<>();
        LanravoApplicationDelegate.getApiClient().login(username, "newSecret1", login);
        login.get();
    }

    @Test
    public void changeUsernameGoesToTheServerAndTheStoredUserAndJsSideFollow() throws Exception {
        View dialog = open("ChangeUsername");
        ((EditText) dialog.findViewById(R.id.skz_updated_username)).setText("NewName7");
        dialog.findViewById(R.id.skz_update_username_submit).performClick();
        ApiTestSupport.await(() -> home.getString(R.string.skz_username_update_successful).equals(hub.alert()));
        assertEquals("NewName7", LanravoUserPreferences.instance(home).getUser().getUsername());
        // hub.get reads /v1/user with the player's bearer token, so this is the server's copy
        // rather than the local one.
        assertEquals("NewName7", hub.get("/v1/user").getAsJsonObject().get("username").getAsString());
        // event returns "" for a null payload, so any non-null result means the event was sent at
        // least once.
        assertTrue(hub.event("UpdateUserSummary") != null);
    }

    @Test
    public void switchAccountsEndsTheSessionAndOpensSignIn() {
        open("SwitchAccounts");
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("SwitchAccounts")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work runs on the main looper; idling lets the next activity start
        // and the grant be cleared before the checks.
        hub.idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(LanravoPreferences.instance(home).getGrant());
        assertTrue(home.isFinishing());
    }

    @Test
    public void logOutTellsTheJsSideWipesLocalDataAndLeaves() {
        hub.module().gotoDestination("Logout", null, null);
        hub.idle();
        assertTrue(hub.event("UserHasChanged") != null);
        // Moves the main looper clock on by a second so any logout work posted with a delay up to
        // that long runs before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(LanravoPreferences.instance(home).getGrant());
        // The first-time flag set by HomeTestSupport survives the logout wipe.
        assertTrue(LanravoUserPreferences.instance(home).hasSeenFTUE());
        assertTrue(home.isFinishing());
    }

    @Test
    public void logOutWithNoNetworkInAGameThatStaysInTheSdkOpensTheNoNetworkScreen() throws Exception {
        // The game's manifest keeps the player in the SDK (read when the preferences are made).
        android.os.Bundle meta = new android.os.Bundle();
        // The meta-data key is read into LanravoPreferences when it is created, so the cached
        // instance is cleared below to make the next instance() reread it.
        meta.putString("lanravo_allow_exit", "false");
        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).applicationInfo.metaData = meta;
        ReflectionHelpers.setStaticField(LanravoPreferences.class, "sInstance", null);
        // With the server stopped, every request from the logout and relaunch fails to connect.
        hub.server.stop();
        hub.module().gotoDestination("Logout", null, null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The relaunch's settings fetch fails after home has stopped: no SDK screen is current.
        hub.controller.pause().stop().destroy();
        // A one-element array lets the lambda hand the found intent out to the assertion.
        Intent[] next = new Intent[1];
        ApiTestSupport.await(() -> {
            // Each poll advances the looper 100 ms and takes the next started activity;
            // getNextStartedActivity consumes it, so starts other than AppDisabledActivity are
            // skipped until one matches or await times out.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next[0] = shadowOf(home).getNextStartedActivity();
            return next[0] != null && next[0].getComponent().getClassName().equals(AppDisabledActivity.class.getName());
        });
        assertEquals("NO_NETWORK_MODE", next[0].getStringExtra("AppDisabledMode"));
    }

    @Test
    public void withdrawWaitsForAVerifiedEmail() {
        hub.module().gotoDestination("Withdraw", null, null);
        hub.idle();
        // Without a verified email the destination shows an alert and sends no navigation event to
        // the JS side.
        assertEquals(home.getString(R.string.skz_withdraw_verify_email), hub.alert());
        assertNull(hub.event("NavigateToDestination"));

        User user = LanravoUserPreferences.instance(home).getUser();
        // The stored user is updated from JSON carrying only the current id and emailVerified
        // true.
        LanravoUserPreferences.instance(home).updateUser(new Gson().fromJson(
                "{\"id\":\"" + user.getId() + "\",\"emailVerified\":true}", User.class));
        hub.module().gotoDestination("Withdraw", null, null);
        hub.idle();
        // With the email verified the same call now sends NavigateToDestination with "Withdraw" as
        // its destination.
        assertEquals("Withdraw", ((ReadableMap) hub.event("NavigateToDestination")).getString("destination"));
    }
}
