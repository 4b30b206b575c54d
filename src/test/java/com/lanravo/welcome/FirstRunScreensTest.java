/*
 * Robolectric tests that drive WelcomeActivity through first run against a GameServer on a local
 * port. They cover account creation, the intro slides, name checks, avatar upload, the startup
 * error list, recovery from a lost server, and the screen being stopped while its fetches run. The
 * static helpers are shared with SignInTest. game builds the host activity and points the SDK at
 * the server, and it must run before welcome or screen, which call Lanravo.launch and build the
 * WelcomeActivity that was started. allowStorage answers the permission prompt, until pumps the
 * main looper while server threads reply, and call sends raw HTTP as another client would.
 */
package com.lanravo.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.stub.server.GameServer;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The first-run screens of WelcomeActivity against the game-server stand-in (no ad fills there). */
@RunWith(RobolectricTestRunner.class)
public class FirstRunScreensTest {
    /**
     * Each test assigns this, and tearDown stops it without a null check, so every test must start
     * a server.
     */
    private GameServer server;

    /** The game's activity (named by its lanravo_game_activity meta-data). */
    public static class Game extends LanravoActivity {
    }

    /** The game's activity, with the SDK pointed at {@code server}; leaving the SDK allowed or not. */
    static Game game(GameServer server, String gameId, boolean allowExit) throws Exception {
        // setup() takes the activity to resumed before its meta-data is replaced below.
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        Bundle meta = new Bundle();
        meta.putString("lanravo_game_activity", Game.class.getName());
        meta.putString("lanravo_allow_exit", String.valueOf(allowExit));
        // The meta-data is written into the package info after the build but before
        // Lanravo.launch, which is what reads it.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData = meta;
        ApiTestSupport.setUp(game, ApiTestSupport.serverUrl(server));
        // Stored as given: "seven" is what makes startupErrorsAreListedAndOkLeaves fail
        // validation.
        LanravoPreferences.setCrossplatformGameId(gameId);
        // Registers Picasso's provider so Picasso has a context when the avatar image loads.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return game;
    }

    /** The game calls Lanravo.launch; the first screen it starts (WelcomeActivity here). */
    static WelcomeActivity welcome(Game game) throws Exception {
        return screen(game).get();
    }

    static ActivityController<WelcomeActivity> screen(Game game) throws Exception {
        Lanravo.launch(game);
        // Robolectric only records started activities, so the helper waits for the intent and
        // builds the activity itself.
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        // setup() brings the screen to resumed with the intent it was launched with.
        return Robolectric.buildActivity(WelcomeActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    /** A request straight to the server (what another device or the JS UI sends); the JSON answer. */
    static JsonObject call(GameServer server, String method, String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
        http.setRequestMethod(method);
        LanravoPreferences prefs = LanravoPreferences.instance();
        // Without a grant, Basic credentials are built from "7:"; once a grant is stored, its
        // access token is sent as a Bearer token.
        http.setRequestProperty("Authorization", prefs.getGrant() == null ? "Basic " + Base64.getEncoder()
                .encodeToString("7:".getBytes(StandardCharsets.UTF_8)) : "Bearer " + prefs.getGrant().accessToken);
        // A null body sends nothing, as the GET calls in SignInTest do.
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an HTTP error status, so a refused call fails the test. The
        // answer must be a JSON object.
        return JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The player allows the storage permission WelcomeActivity asks for. */
    static void allowStorage(Activity activity) {
        // This assumes the activity has already asked; with no request recorded, this is null and
        // the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // One zero result, equal to PERMISSION_GRANTED, is given, so it fits a request for a
        // single permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        // This consumes any activity started by the grant, so the next peekNextStartedActivity
        // sees only later starts.
        shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper (its clock too) until {@code done}; the server answers on its own threads. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The check runs up to 401 times. Each miss advances the looper clock 100 ms, so a wait
        // fails after about 40 s of looper time and at least 4 s of real time.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 400) {
                throw new AssertionError("timed out");
            }
            // idleFor also moves the clock, so delayed tasks such as timeouts fire during the
            // wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the server's threads time to answer.
            Thread.sleep(10);
        }
    }

    /** The player picks a photo from the gallery; it shows as the avatar. */
    static void choosePhoto(Activity welcome) throws Exception {
        // A small 8x8 JPEG at quality 90, removed when the JVM exits.
        File photo = File.createTempFile("photo", ".jpg");
        photo.deleteOnExit();
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        welcome.findViewById(R.id.skz_avatar_choose).performClick();
        // The picker intent is answered with RESULT_OK and the file Uri, as a gallery would return
        // it.
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        ImageView avatar = (ImageView) welcome.findViewById(R.id.skz_avatar);
        // The exact class comparison keeps waiting through any other drawable, including
        // BitmapDrawable subclasses.
        until(() -> avatar.getDrawable() != null && avatar.getDrawable().getClass() == BitmapDrawable.class);
    }

    static String latestAlertMessage() {
        // This needs a dialog to exist. valueOf turns a null message into "null", so the equals
        // checks in until do not throw.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @After
    public void tearDown() {
        AdProviderMoPub.onDestroy();
        server.stop();
    }

    @Test
    public void firstRunMakesAnAccountPlaysTheSlidesSavesNameAndAvatarThenStartsTheCheapestPractice() throws Exception {
        // Port 0 lets the system choose a free port.
        server = GameServer.start(0);
        // Leaving the SDK is not allowed in this run.
        WelcomeActivity welcome = welcome(game(server, "7", false));
        assertEquals(welcome.getString(R.string.skz_sandbox_warning), ShadowToast.getTextOfLatestToast());
        allowStorage(welcome);

        // Anonymous account, settings and ad units, then the intro: no ad fills, so the slides run.
        until(() -> welcome.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_SLIDE_FRAGMENT") != null);
        welcome.onBackPressed();
        // Back is still checked after the slides fragment appears.
        assertFalse("Back is ignored while the intro hides its Back button", welcome.isFinishing());
        until(() -> welcome.findViewById(R.id.username_field) != null);
        EditText name = (EditText) welcome.findViewById(R.id.username_field);
        View header = welcome.findViewById(R.id.skz_fragment_ftue_intro_header);
        int[] headerAt = new int[2];
        int[] titleAt = new int[2];
        header.getLocationInWindow(headerAt);
        welcome.findViewById(R.id.skz_pick_name_and_avatar).getLocationInWindow(titleAt);
        // The title's top must sit at or below the header's bottom edge.
        assertTrue("The title shows whole below the header", titleAt[1] >= headerAt[1] + header.getHeight());

        // One character triggers the too-short alert.
        name.setText("a");
        welcome.findViewById(R.id.skz_btn_next).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(welcome.getString(R.string.skz_username_length_too_short), latestAlertMessage());
        // 26 letters plus "0" makes 27 characters. An alert already exists, so the wait is for its
        // message to change.
        name.setText("abcdefghijklmnopqrstuvwxyz0");
        welcome.findViewById(R.id.skz_btn_next).performClick();
        until(() -> latestAlertMessage().equals(welcome.getString(R.string.skz_username_length_exceed_limit)));

        // A photo from the gallery, then a good name.
        choosePhoto(welcome);
        name.setText("first_player");
        // The photo chosen above and this valid name are saved together on Next.
        welcome.findViewById(R.id.skz_btn_next).performClick();

        until(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra(HomeActivity.BEGIN_FTUE_MATCH, false));
        // The tournament arrives as a JSON string extra, and its id must be the 101 the server
        // offers.
        assertEquals(101, JsonParser.parseString(home.getStringExtra(HomeActivity.FTUE_TOURNAMENT))
                .getAsJsonObject().get("id").getAsInt());
        assertTrue(welcome.isFinishing());
        ApiTestSupport.Result<User> me = new ApiTestSupport.Result<>();
        // The user is read back through the API client, which confirms the name and avatar reached
        // the server.
        LanravoApplicationDelegate.getApiClient().user().getUser(me);
        assertEquals("first_player", me.get().getUsername());
        assertTrue(me.get().getAvatarUrl().contains("/v1/users/" + me.get().getId() + "/avatar?"));
    }

    @Test
    public void aFailedAvatarUploadTakesTheProgressModalAway() throws Exception {
        server = GameServer.start(0);
        WelcomeActivity welcome = welcome(game(server, "7", true));
        allowStorage(welcome);
        until(() -> welcome.findViewById(R.id.username_field) != null);
        choosePhoto(welcome);
        // The server goes away after the photo is chosen but before Next, so the upload fails.
        server.stop();
        welcome.findViewById(R.id.skz_btn_next).performClick();

        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && latestAlertMessage().equals(welcome.getString(R.string.skz_update_avatar_error)));
        // The progress dialog must be gone once the error alert shows.
        assertNull(welcome.getSupportFragmentManager().findFragmentByTag("ProgressModalDialog"));
    }

    @Test
    public void startupErrorsAreListedAndOkLeaves() throws Exception {
        server = GameServer.start(0);
        WelcomeActivity welcome = welcome(game(server, "seven", true));
        // No allowStorage here: the validation error is already showing when welcome returns.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // The message is the generic failure text, then each problem on its own line.
        assertEquals(welcome.getString(R.string.skz_integration_menu_failure_dialog) + "\nThe game ID \"seven\" is not a number",
                latestAlertMessage());
        assertFalse(welcome.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void aServerLostBeforeTheAccountIsMadeGetsTheStandardErrorHandlingAndRetryMakesIt() throws Exception {
        server = GameServer.start(0);
        WelcomeActivity welcome = welcome(game(server, "7", true));
        // The port is taken from the text after the URL's last colon, so the server can come back
        // on the same address the SDK holds.
        int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
        // Stopped before the permission is granted, so the first account request fails.
        server.stop();
        allowStorage(welcome);
        FragmentManager fm = welcome.getSupportFragmentManager();

        // LanravoCallback: no grant yet, so the standard handling offers switching accounts; the
        // welcome screen adds its connection alert.
        until(() -> fm.findFragmentByTag("GeneralAlertDialog") != null);
        assertTrue(fm.findFragmentByTag("dialog") instanceof SwitchAccounts);
        // Restarted before Retry is tapped, so the retry can succeed.
        server = GameServer.start(port);
        AlertDialog alert = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("GeneralAlertDialog")).getDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        until(() -> fm.findFragmentByTag("SKZ_FTUE_FRAGMENT") != null);
        // A stored grant shows the account was made on the retry.
        assertNotNull(LanravoPreferences.instance(welcome).getGrant());
    }

    @Test
    public void aWelcomeSentAwayWhileItsFetchesRunShowsTheIntroAndListensAgainOnceBack() throws Exception {
        server = GameServer.start(0);
        // screen keeps the controller so the test can drive the lifecycle.
        ActivityController<WelcomeActivity> screen = screen(game(server, "7", true));
        // The server will hand out this setting, so its arrival in preferences marks the fetch as
        // done.
        server.setSetting("welcome.fetch", "done");
        allowStorage(screen.get());
        // Lets the fetches begin before the screen is paused and stopped.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop();
        LanravoPreferences prefs = LanravoPreferences.instance();
        // Both the settings and the ad units must land while the screen is stopped.
        until(() -> "done".equals(prefs.getSetting("welcome.fetch")) && prefs.getMopubAdUnits() != null);

        screen.restart().resume();
        // On return, the intro appears even though its data arrived while the screen was away.
        until(() -> screen.get().getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT") != null);
        List<String> heard = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void on(String event) {
                heard.add(event);
            }
        };
        SingletonBus.INSTANCE.register(listener);
        SingletonBus.INSTANCE.post("hello");
        SingletonBus.INSTANCE.unregister(listener);
        // The test's own subscriber must receive exactly one event for the one post.
        assertEquals(1, heard.size());
        screen.pause(); // stops the intro's ad timeout, which would fire in a later test
    }
}
