/*
 * Robolectric tests of two dialogs used at sign-in, each run against a fresh GameServer: the
 * account picker over accounts from earlier sign-ups, and the forgot-password dialog. start must
 * run first, because it builds the host activity, points the API client at the server and sets the
 * fields that signUp and tearDown use. signUp creates and logs in a new user, then returns the
 * username it stored.
 */
package com.lanravo.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.stub.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** First run and sign in against the game-server stand-in (no ad fills there). */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private GameServer server;
    private FragmentActivity activity;

    /** The host screen of the reset dialog, told when the reset was sent (as WelcomeActivity is). */
    public static class ResetHost extends FragmentActivity implements ForgotLoginDialog.ResetPasswordListener {
        /**
         * Set by the dialog's callback, and polled by the reset test.
         */
        boolean resetSent;

        @Override
        public void resetPasswordRequestSent() {
            resetSent = true;
        }
    }

    private ApiClient start(Class<? extends FragmentActivity> host) throws Exception {
        server = GameServer.start(0);
        // The host class decides which callbacks the dialogs can find on their activity.
        activity = Robolectric.buildActivity(host).setup().get();
        ApiTestSupport.setUp(activity, ApiTestSupport.serverUrl(server));
        return LanravoApplicationDelegate.getApiClient();
    }

    private String signUp(ApiClient client) throws InterruptedException {
        ApiTestSupport.Result<Object> signedUp = new ApiTestSupport.Result<>();
        client.createUserAndLogIn(signedUp, activity);
        // Waits for the sign-up, so the stored username below belongs to this account.
        signedUp.get();
        return LanravoUserPreferences.instance(activity).getUsername();
    }

    @After
    public void tearDown() {
        AdProviderMoPub.onDestroy();
        // Null when start failed before a server was created.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void accountPickerListsTheStoredAccountsAndHandsBackTheChosenOne() throws Exception {
        ApiClient client = start(FragmentActivity.class);
        String first = signUp(client);
        // Two sign-ups leave two stored accounts.
        String second = signUp(client);
        AtomicReference<LanravoAccount> chosen = new AtomicReference<>();

        LanravoAccountPicker.displayAccountPicker(activity, chosen::set);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();

        assertEquals(2, list.getAdapter().getCount());
        // The most recent sign-up is listed first.
        assertEquals(second, list.getAdapter().getItem(0));
        // Clicking the second row must hand back the earlier account through the callback.
        shadowOf(list).performItemClick(1);
        assertEquals(first, chosen.get().getName());
    }

    @Test
    public void forgotPasswordRefusesABlankNameThenSendsTheReset() throws Exception {
        ApiClient client = start(ResetHost.class);
        String username = signUp(client);
        ForgotLoginDialog.newInstance().show(activity.getSupportFragmentManager(), "forgot_login_dialog");
        // Lets the dialog fragment show before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        // An empty field is refused with a toast, and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.skz_username_email_length_exceed_limit), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset request goes to the server, so the test waits for the host to be told.
        ApiTestSupport.await(() -> ((ResetHost) activity).resetSent);
        // The dialog closes only after a successful send.
        assertFalse(dialog.isShowing());
    }

}
