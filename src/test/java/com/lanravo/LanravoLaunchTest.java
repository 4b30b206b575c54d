/*
 * Drives Lanravo.launch from a game activity under Robolectric against a local GameServer and
 * checks the first screen the launch starts. Most tests start their own server and build the game
 * with HubTestSupport.game, which sets the SDK's meta-data and server URL. Each then prepares the
 * player, the server settings or the device before launching, and tearDown stops whatever server
 * the test started. The cases are a first run, a returning player, a second launch, an unreachable
 * server, an out-of-date binary, a rooted device and a game activity of the wrong type.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;

import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.stub.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** Lanravo.launch from the game, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanravoLaunchTest {
    private GameServer server;

    @After
    public void tearDown() {
        // The unreachable-server test starts no server, so in that test the field stays null.
        if (server != null) {
            server.stop();
        }
    }

    private static String screen(Intent intent) {
        // Tests compare screens by the class name of the started intent's component.
        return intent.getComponent().getClassName();
    }

    @Test
    public void aFirstRunOpensWelcome() throws Exception {
        server = GameServer.start(0);
        HubTestSupport.Game game = HubTestSupport.game(server);

        Intent first = HubTestSupport.launch(game);

        assertEquals(WelcomeActivity.class.getName(), screen(first));
        // The launch also stores the server's settings, so HEARTBEAT_SECONDS reads back as the
        // "10" the server sends.
        assertEquals("10", LanravoPreferences.instance(game).getSetting(com.lanravo.util.GameSetting.HEARTBEAT_SECONDS));
    }

    @Test
    public void aReturningPlayerWithAGrantGoesHomeToTheWelcomeBackCheck() throws Exception {
        server = GameServer.start(0);
        HubTestSupport.Game game = HubTestSupport.game(server);
        HubTestSupport.signUp(game);
        // A stored grant together with a seen first-run flow sends the launch home instead of to
        // Welcome.
        LanravoUserPreferences.instance(game).setSeenFTUE(true);

        Intent first = HubTestSupport.launch(game);

        assertEquals(HomeActivity.class.getName(), screen(first));
        assertTrue(first.getBooleanExtra("SHOULD_CHECK_WELCOME_BACK", false));
    }

    @Test
    public void aLaunchFromTheGamesNextActivityShowsTheLoadingIndicatorOverIt() throws Exception {
        server = GameServer.start(0);
        HubTestSupport.Game first = HubTestSupport.game(server);
        HubTestSupport.launch(first);
        first.finish();

        HubTestSupport.Game next = Robolectric.buildActivity(HubTestSupport.Game.class).setup().get();
        // The first game activity is finished, so this launch comes from a fresh activity, and the
        // loading dialog must belong to that new one.
        Lanravo.launch(next);
        assertSame(next, ShadowDialog.getLatestDialog().getOwnerActivity());
        // The launch ends here, so its settings fetch cannot start a screen in a later test.
        HubTestSupport.nextStarted(next);
    }

    @Test
    public void settingsUnreachableAfterTwoRetriesASecondApartOpenNoNetwork() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket releases it, which leaves a
        // port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HubTestSupport.Game game = HubTestSupport.game("http://127.0.0.1:" + closedPort);
        long start = SystemClock.uptimeMillis();

        Intent first = HubTestSupport.launch(game);

        assertEquals(AppDisabledActivity.class.getName(), screen(first));
        assertEquals("NO_NETWORK_MODE", first.getStringExtra("AppDisabledMode"));
        // At least 2000 ms must pass, the two one-second waits between attempts, before the
        // no-network screen opens.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000);
    }

    @Test
    public void anOutOfDateBinaryIsRefusedWithTheServersPromptAndRetryGoesOn() throws Exception {
        server = GameServer.start(0);
        // A minimum version far above this SDK's own marks the binary as out of date.
        server.setMinimumSdkVersion("999.0");
        HubTestSupport.Game game = HubTestSupport.game(server.url());

        Intent first = HubTestSupport.launch(game);
        assertEquals(AppDisabledActivity.class.getName(), screen(first));
        assertEquals("BINARY_DISABLED_MODE", first.getStringExtra("AppDisabledMode"));

        // The operator turns the prompt off: the update is forced, with Retry.
        server.setSetting("out.of.date.prompt", "false");
        Intent forced = HubTestSupport.launch(game);
        assertEquals("FORCE_UPDATE_DISABLED", forced.getStringExtra("AppDisabledMode"));
        AppDisabledActivity disabled = Robolectric.buildActivity(AppDisabledActivity.class, forced).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The minimum is lowered before Retry, so the settings fetch that Retry starts passes. The
        // disabled screen then finishes and the game goes on to Welcome.
        server.setMinimumSdkVersion("0");
        ((DialogFragment) disabled.getSupportFragmentManager().findFragmentByTag("AppDisabledFragment_SettingsFailed"))
                .getDialog().findViewById(R.id.skz_app_disabled_retry).performClick();

        assertTrue(disabled.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), screen(HubTestSupport.nextStarted(game)));
    }

    @Test
    public void aRootedDeviceOnTheProductionServerIsBlocked() throws Exception {
        server = GameServer.start(0);
        HubTestSupport.Game game = HubTestSupport.game(server);
        HubTestSupport.signUp(game);
        PackageInfo superuser = new PackageInfo();
        superuser.packageName = "eu.chainfire.supersu";
        // The installed superuser package, together with the production server URL set below,
        // leads to the rooted-device screen.
        shadowOf(game.getPackageManager()).installPackage(superuser);
        // The game points the SDK at production once its client exists (it still reaches the stand-in).
        LanravoPreferences.instance(game).setServerUrl("https://production.example");

        assertEquals(RootedDeviceDetected.class.getName(), screen(HubTestSupport.launch(game)));
    }

    @Test
    public void aGameActivityThatIsNotTheSdksIsRefusedAndOkClosesTheGame() throws Exception {
        server = GameServer.start(0);
        HubTestSupport.Game game = Robolectric.buildActivity(HubTestSupport.Game.class).setup().get();
        android.os.Bundle meta = new android.os.Bundle();
        // The game names an activity of its own that does not extend the SDK's.
        meta.putString("lanravo_game_activity", android.app.ListActivity.class.getName());
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData = meta;
        // Unlike HubTestSupport.game, this builds the meta-data by hand, so the named game
        // activity can be one that does not extend LanravoActivity.
        com.lanravo.api.ApiTestSupport.setUp(game, com.lanravo.api.ApiTestSupport.serverUrl(server));

        Lanravo.launch(game);
        // The refusal is a dialog fragment on the game itself, so the test waits for that tag
        // rather than for a started screen.
        com.lanravo.api.ApiTestSupport.await(() ->
                game.getSupportFragmentManager().findFragmentByTag("GeneralAlertDialog") != null);

        android.app.AlertDialog alert = (android.app.AlertDialog) ((DialogFragment)
                game.getSupportFragmentManager().findFragmentByTag("GeneralAlertDialog")).getDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("must inherit from LanravoActivity"));
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        // Pressing OK closes the game and starts no SDK screen.
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }
}
