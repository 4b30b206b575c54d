package com.lanravo.activity.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.stub.server.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A signed-in player on the game-server stand-in; {@link #openHome()} launches the SDK from the
 * game as a returning user does and opens the HomeActivity that the launch starts. The events the
 * JS side would receive are kept in {@link #events}.
 */
final class HomeTestSupport implements DeviceEventManagerModule.EventListener {
    /** The game's launcher activity. */
    public static class Game extends LanravoActivity {
    }

    final GameServer server;
    final Game game;
    final List<Object[]> events = new ArrayList<>();
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    HomeTestSupport() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        server = GameServer.start(0);
        game = Robolectric.buildActivity(Game.class).setup().get();
        ComponentName launcher = new ComponentName(game, Game.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, main);
        ApiTestSupport.setUp(game, ApiTestSupport.serverUrl(server));
        ApiTestSupport.Result<Object> signedUp = new ApiTestSupport.Result<>();
        LanravoApplicationDelegate.getApiClient().createUserAndLogIn(signedUp, game);
        signedUp.get();
        LanravoUserPreferences.instance(game).setSeenFTUE(true);
        DeviceEventManagerModule.addEventListener(this);
    }

    /** The game calls Lanravo.launch; the screen it starts (home for this player) opens. */
    HomeActivity openHome() throws InterruptedException {
        Lanravo.launch(game);
        Intent[] started = new Intent[1];
        ApiTestSupport.await(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(HomeActivity.class, started[0]).setup();
        home = controller.get();
        idle();
        return home;
    }

    /** The React module, as the JS side calls it. */
    LanravoModule module() {
        return LanravoApplicationDelegate.getReactController().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(LanravoModule.class);
    }

    /** A GET on the server as the signed-in player, e.g. to see what it received. */
    JsonElement get(String path) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(server.url() + path).openConnection();
        get.setRequestProperty("Authorization", "Bearer " + LanravoPreferences.instance(game).getGrant().accessToken);
        try (InputStreamReader body = new InputStreamReader(get.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(body);
        }
    }

    /** The message of the newest alert (GeneralAlertDialog) on home, or null. */
    String alert() {
        Fragment alert = home.getSupportFragmentManager().findFragmentByTag("GeneralAlertDialog");
        return alert == null || ((DialogFragment) alert).getDialog() == null ? null
                : shadowOf((AlertDialog) ((DialogFragment) alert).getDialog()).getMessage().toString();
    }

    String userId() {
        return LanravoUserPreferences.instance(game).getUser().getId();
    }

    @Override
    public void onEvent(String eventName, Object data) {
        events.add(new Object[]{eventName, data});
    }

    /** The payload of the last event of that name, or null when none came. */
    Object event(String name) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (name.equals(events.get(i)[0])) {
                return events.get(i)[1] == null ? "" : events.get(i)[1];
            }
        }
        return null;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void close() {
        DeviceEventManagerModule.removeEventListener(this);
        server.stop();
    }
}
