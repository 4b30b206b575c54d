/*
 * Robolectric tests of signing in to an existing account from WelcomeActivity, reusing
 * FirstRunScreensTest's helpers for setup, waits and raw server calls. One test makes an account
 * through the server's API, as another device would, has a wrong password refused, then signs in
 * and checks the stored user, credential and server-side check-in. The other signs up through the
 * API client and leaves a deferred match invite for this device. It then signs out and relaunches
 * as a fresh install, so the account picker appears and choosing the account queues the invite.
 * Both end in home, which requires a started HomeActivity flagged as a login.
 */
package com.lanravo.welcome;

import static com.lanravo.welcome.FirstRunScreensTest.allowStorage;
import static com.lanravo.welcome.FirstRunScreensTest.call;
import static com.lanravo.welcome.FirstRunScreensTest.game;
import static com.lanravo.welcome.FirstRunScreensTest.until;
import static com.lanravo.welcome.FirstRunScreensTest.welcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.stub.server.GameServer;
import com.lanravo.util.deeplink.DeepLinkUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in to an existing account from WelcomeActivity, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private GameServer server;

    @After
    public void tearDown() {
        AdProviderMoPub.onDestroy();
        // Every test assigns server, so no null check is made.
        server.stop();
    }

    private static Intent home(WelcomeActivity welcome) throws InterruptedException {
        until(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Sign-in is told apart from first run by this extra.
        assertTrue(home.getBooleanExtra("USER_DID_LOGIN", false));
        return home;
    }

    @Test
    public void typedCredentialsOnTheIntroSignInAfterAWrongPasswordIsRefused() throws Exception {
        server = GameServer.start(0);
        WelcomeActivity welcome = welcome(game(server, "7", true));
        // The player's account, made on another device.
        String id = call(server, "POST", "/v1/users", "{\"username\":\"returning\",\"password\":\"secret\"}")
                .get("id").getAsString();
        allowStorage(welcome);
        until(() -> welcome.findViewById(R.id.skz_ftue_sign_in_btn) != null);
        welcome.findViewById(R.id.skz_ftue_sign_in_btn).performClick();
        until(() -> welcome.getSupportFragmentManager().findFragmentByTag("SKZ_SIGN_IN_FRAGMENT") != null);
        View form = welcome.getSupportFragmentManager().findFragmentByTag("SKZ_SIGN_IN_FRAGMENT").getView();
        ((EditText) form.findViewById(R.id.skz_sign_in_username)).setText("returning");

        ((EditText) form.findViewById(R.id.skz_sign_in_password)).setText("wrong");
        form.findViewById(R.id.skz_sign_in_submit).performClick();
        // Submit is re-enabled once the server has answered, so the refusal toast is checked only
        // after that.
        until(() -> form.findViewById(R.id.skz_sign_in_submit).isEnabled());
        assertEquals("Please enter the correct user name/password", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.skz_sign_in_password)).setText("secret");
        form.findViewById(R.id.skz_sign_in_submit).performClick();
        home(welcome);
        // The stored user must be the one created through the server.
        assertEquals(id, LanravoUserPreferences.instance(welcome).getUser().getId());
        // The password is kept under the username for later sign-ins.
        assertEquals("secret", AccountAuthController.getInstance(welcome).getUserCredential("returning"));
        // A JSON null is not a primitive, so this requires the sign-in to have recorded a check-in
        // time.
        assertTrue(call(server, "GET", "/v1/users/" + id + "/profile", null).get("last_checkin_at").isJsonPrimitive());
    }

    @Test
    public void aStoredAccountChosenInThePickerSignsInAndQueuesTheDeferredFriendTournament() throws Exception {
        server = GameServer.start(0);
        FirstRunScreensTest.Game game = game(server, "7", true);
        ApiTestSupport.Result<Object> signedUp = new ApiTestSupport.Result<>();
        // Signs up through the client, so the account is stored on the device for the picker.
        LanravoApplicationDelegate.getApiClient().createUserAndLogIn(signedUp, game);
        signedUp.get();
        // A friend's match this device was invited to before the install; then the player signs out.
        JsonObject match = call(server, "POST", "/v1/tournaments/101/matches", "{}");
        server.addDeferredInvite("device-1", match.get("id").getAsString());
        // Clearing the grant and the user signs the player out while the stored account stays.
        LanravoPreferences.instance(game).clearGrant();
        LanravoUserPreferences.instance(game).updateUser(null);

        // A fresh install: the game was installed after the SDK last looked.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        WelcomeActivity welcome = welcome(game);
        allowStorage(welcome);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView accounts = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The only stored account is the first row.
        shadowOf(accounts).performItemClick(0);

        home(welcome);
        assertNotNull(LanravoPreferences.instance(welcome).getGrant());
        // The invite waits in the deep-link helper as an intent carrying the match's id and code.
        Intent invite = LanravoApplicationDelegate.getDeepLinkUtil().pendingDeepLinkIntent;
        assertEquals(match.get("id").getAsString(), invite.getStringExtra(DeepLinkUtil.MATCH_ID));
        assertEquals(match.get("match_code").getAsString(), invite.getStringExtra("matchCode"));
    }
}
