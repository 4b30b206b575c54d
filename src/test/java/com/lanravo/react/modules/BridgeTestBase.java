package com.lanravo.react.modules;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.stub.server.GameServer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The JS UI's side of the bridge: game server up, a signed-up user with the server's settings,
 * HomeActivity up with React started, and the LanravoModule its React context holds. Events sent
 * to the JS side are kept in {@link #events} as "name=payload".
 */
public abstract class BridgeTestBase {
    protected GameServer server;
    protected ActivityController<HomeActivity> homeController;
    protected HomeActivity home;
    protected LanravoModule module;
    /**
     * Copy-on-write, so a test can iterate the list while the listener appends to it.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A null payload shows as "null", e.g. "popToHome=null".
     */
    private final DeviceEventManagerModule.EventListener mListener = (name, data) -> events.add(name + "=" + data);

    /** The game's activity. */
    public static class Game extends LanravoActivity {
    }

    @Before
    public void startHome() throws Exception {
        // Picasso on this test's application: its singleton would outlive the per-test application.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // Clearing the static field drops the Picasso built for an earlier test's application.
        picasso.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Port 0 takes any free port.
        server = GameServer.start(0);
        Game host = Robolectric.buildActivity(Game.class).setup().get();
        Bundle metaData = new Bundle();
        // Game id "7" is what getConstants reports as App.GameId.
        metaData.putString("lanravo_game_id", "7");
        metaData.putString("lanravo_game_activity", Game.class.getName());
        // Set on the package info the package manager answers with, before the SDK is set up.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData = metaData;
        ApiTestSupport.setUp(host, ApiTestSupport.serverUrl(server));
        // A native game (its id in the manifest), not a wrapper's.
        LanravoPreferences.setCrossplatformGameId(null);
        ApiTestSupport.Result<Object> signedUp = new ApiTestSupport.Result<>();
        LanravoApplicationDelegate.getApiClient().createUserAndLogIn(signedUp, host);
        // Blocks until the sign-up finishes; the grant it stores is the token call() sends.
        signedUp.get();
        // With the first-time tutorial seen, the launch goes straight to home.
        LanravoUserPreferences.instance(host).setSeenFTUE(true);
        // The game launches the SDK: a returning user gets the home screen.
        Lanravo.launch(host);
        Intent[] homeIntent = new Intent[1];
        ApiTestSupport.await(() -> (homeIntent[0] = shadowOf(host).getNextStartedActivity()) != null);
        // Registered before home starts; the events of React's start are then cleared, so each
        // test sees only its own.
        DeviceEventManagerModule.addEventListener(mListener);
        homeController = Robolectric.buildActivity(HomeActivity.class, homeIntent[0]).setup();
        home = homeController.get();
        // Lets React start, so the current React context exists below.
        idle();
        module = LanravoApplicationDelegate.getReactController().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(LanravoModule.class);
        events.clear();
    }

    @After
    public void stopServer() {
        // The listener list is static; removing this one keeps later tests' events out of this
        // test's list.
        DeviceEventManagerModule.removeEventListener(mListener);
        server.stop();
    }

    protected static void idle() {
        // Advances the paused main looper clock by 500 ms, running everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A user call to the server, as the JS UI makes with the user's token. */
    protected JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        // Works only after sign-up has stored a grant.
        connection.setRequestProperty("Authorization", "Bearer " + LanravoPreferences.instance().getGrant().accessToken);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status makes getInputStream throw, failing the test instead of returning a
        // body.
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A JSON object as the JS UI passes it through the bridge (numbers as doubles; arrays left null). */
    protected static WritableMap toMap(JsonObject json) {
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            // Arrays become null, so a field holding a list never reaches the module.
            if (value.isJsonNull() || value.isJsonArray()) {
                map.putNull(entry.getKey());
            } else if (value.isJsonObject()) {
                map.putMap(entry.getKey(), toMap(value.getAsJsonObject()));
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                map.putBoolean(entry.getKey(), value.getAsBoolean());
            } else if (value.getAsJsonPrimitive().isNumber()) {
                // Every number is a double: an id of 5 arrives as 5.0.
                map.putDouble(entry.getKey(), value.getAsDouble());
            } else {
                map.putString(entry.getKey(), value.getAsString());
            }
        }
        return map;
    }
}
