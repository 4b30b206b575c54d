package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lanravo.api.ApiTestSupport;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.stub.server.GameServer;

import org.robolectric.Robolectric;

import java.time.Duration;

/** A game whose activity extends LanravoActivity, on the game-server stand-in, calling the SDK. */
public final class HubTestSupport {

    /** The game's own activity (named by the lanravo_game_activity meta-data). */
    public static class Game extends LanravoActivity {
    }

    private HubTestSupport() {
    }

    /** The game's activity with the SDK pointed at {@code server} (through the test host name). */
    public static Game game(GameServer server) throws Exception {
        return game(ApiTestSupport.serverUrl(server));
    }

    static Game game(String serverUrl) throws Exception {
        // The activity exists before its meta-data is set; the SDK reads the meta-data later, in
        // setUp and launch.
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        Bundle meta = new Bundle();
        meta.putString("lanravo_game_activity", Game.class.getName());
        meta.putString("lanravo_game_id", "7");
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData = meta;
        ApiTestSupport.setUp(game, serverUrl);
        // A native game: its id is in the meta-data, not given at run time by a wrapper.
        LanravoPreferences.setCrossplatformGameId("");
        return game;
    }

    /** Signs an anonymous player up on the server (a stored grant and user). */
    static void signUp(Game game) throws InterruptedException {
        ApiTestSupport.Result<Object> signedUp = new ApiTestSupport.Result<>();
        // The Result serves as the callback; get blocks until the call has answered.
        LanravoApplicationDelegate.getApiClient().createUserAndLogIn(signedUp, game);
        signedUp.get();
    }

    /** Calls Lanravo.launch and returns the first screen it starts from the game. */
    public static Intent launch(Game game) throws InterruptedException {
        // The launch does its work asynchronously; the screen comes from nextStarted.
        Lanravo.launch(game);
        return nextStarted(game);
    }

    /** Runs the main looper (posted and delayed work included) until the game starts a screen. */
    static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        ApiTestSupport.await(() -> {
            // Each poll advances fake time by 100 ms, so delayed posts such as retries come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity consumes the intent, so a later call returns the next one.
            started[0] = shadowOf(activity).getNextStartedActivity();
            return started[0] != null;
        });
        return started[0];
    }
}
