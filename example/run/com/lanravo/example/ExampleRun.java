package com.lanravo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.stub.server.GameServer;
import com.lanravo.stub.sync.SyncRelay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the example game on the SDK under Robolectric: starts the game-server stand-in on a
 * loopback port, points the SDK's server-URL setting at it, taps the game's Play button and prints
 * each screen the SDK opens with the text it shows. A player then picks a name, the first practice
 * match starts the game, and the game reports its score. The home screen's JS UI does not run here
 * (React Native stand-in): this runner plays its part, printing the events the SDK sends it and
 * starting the match through the bridge as the JS UI does.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  @Test public void run() throws Exception {
    // Android starts the providers of the app's manifest at launch; Robolectric leaves them to us.
    Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    GameServer server = GameServer.start(0);
    // The server's settings name the real-time sync server: the relay stand-in, also on loopback.
    SyncRelay relay = SyncRelay.start(0, 10000);
    server.setSetting("sync_server_address", relay.address());
    // Registered before any screen opens, so every event the SDK emits toward the JS side is
    // printed.
    DeviceEventManagerModule.addEventListener((name, data) -> System.out.println("  [to the JS UI] " + name + " " + shorten(data)));
    try {
      ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
      ExampleGameActivity game = controller.get();
      // Set after the game activity is set up but before Play is tapped, so the SDK's first
      // request goes to the loopback server.
      LanravoPreferences.instance(game).setServerUrl(server.url());
      settle();
      // The SDK hosts the game's own view (mirrored for replays): the game finds it by id.
      TextView play = (TextView) game.findViewById(android.R.id.button1);
      System.out.println("[Game] ExampleGameActivity: [" + play.getText() + "]");
      play.performClick();

      Activity welcome = open(next(game));
      allowPermissions(welcome);
      EditText name = null;
      // The name field exists only once the welcome screen has finished loading. This allows 20
      // rounds of settle(), about 40 s of looper time, and leaves name null if the field never
      // appears.
      for (int i = 0; i < 20 && name == null; i++) {
        settle();
        print(welcome);
        name = welcome.findViewById(R.id.username_field);
      }
      name.setText("example_player");
      System.out.println("  (the player types a name and taps Next)");
      welcome.findViewById(R.id.skz_btn_next).performClick();

      Intent homeIntent = next(welcome);
      Activity home = open(homeIntent);
      print(home);
      // This tournament JSON is used twice: to join the match, and as the match's "tournament"
      // entry that HomeActivity.startMatch reads.
      String tournament = homeIntent.getStringExtra(HomeActivity.FTUE_TOURNAMENT);
      JsonObject match = join(server, JsonParser.parseString(tournament).getAsJsonObject());
      match.add("tournament", JsonParser.parseString(tournament));
      System.out.println("  (the JS UI joins the practice match " + match.get("id").getAsString() + " and starts it)");
      // This is called on the test thread. startMatch posts its work to home's UI thread, and the
      // looper idling in next(home) runs it.
      LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext()
          .getNativeModule(LanravoModule.class).startMatch(toMap(match));

      // Built from the intent the SDK started, so the extra is set and onCreate takes the match
      // branch.
      ActivityController<ExampleGameActivity> matchController =
          Robolectric.buildActivity(ExampleGameActivity.class, next(home)).setup();
      settle();
      ExampleGameActivity playing = matchController.get();
      System.out.println("[Game] ExampleGameActivity: [" + ((TextView) playing.findViewById(android.R.id.text1)).getText() + "]");
      System.out.println("  (the game ends the match with 42 points: Lanravo.reportScore)");
      playing.finishMatch(42);

      Intent back = next(playing);
      // The regex keeps the simple name, e.g. "com.lanravo.activity.home.HomeActivity" becomes
      // "HomeActivity". plow_type prints 0 when the extra is absent.
      System.out.println("[SDK] back to " + back.getComponent().getClassName().replaceAll(".*\\.", "") + " with plow_type=" + back.getIntExtra("plow_type", 0));
      print(open(back));
      matchController.pause().stop().destroy();
      controller.pause().stop().destroy();
    } finally {
      // Runs even when a step throws, so a failed run still stops both servers.
      relay.stop();
      server.stop();
    }
  }

  /**
   * Caps log lines at 160 characters. A 200-character payload prints its first 160 plus "…". A
   * null payload prints "null".
   */
  private static String shorten(Object data) {
    String text = String.valueOf(data);
    return text.length() > 160 ? text.substring(0, 160) + "…" : text;
  }

  /** What the JS UI does to play a tournament: join its match on the server. */
  private static JsonObject join(GameServer server, JsonObject tournament) throws Exception {
    // POST /v1/tournaments/{id}/matches with an empty JSON body. The bearer token is the grant
    // stored when the welcome screen signed the player up. On an error status, getInputStream
    // throws IOException.
    HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "/v1/tournaments/"
        + tournament.get("id").getAsString() + "/matches").openConnection();
    post.setRequestMethod("POST");
    post.setDoOutput(true);
    post.setRequestProperty("Authorization", "Bearer " + LanravoPreferences.instance().getGrant().accessToken);
    post.setRequestProperty("Content-Type", "application/json");
    try (OutputStream body = post.getOutputStream()) {
      body.write("{}".getBytes(StandardCharsets.UTF_8));
    }
    return JsonParser.parseReader(new InputStreamReader(post.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
  }

  /**
   * Converts JSON to a bridge map in the shape the JS UI passes. Every number becomes a double, as
   * in JS, so an id of 7 arrives as 7.0. JSON nulls are kept as nulls.
   */
  private static WritableMap toMap(JsonObject json) {
    WritableMap map = Arguments.createMap();
    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
      JsonElement value = entry.getValue();
      if (value.isJsonNull()) map.putNull(entry.getKey());
      else if (value.isJsonObject()) map.putMap(entry.getKey(), toMap(value.getAsJsonObject()));
      else if (value.isJsonArray()) map.putArray(entry.getKey(), toArray(value.getAsJsonArray()));
      else if (value.getAsJsonPrimitive().isBoolean()) map.putBoolean(entry.getKey(), value.getAsBoolean());
      else if (value.getAsJsonPrimitive().isNumber()) map.putDouble(entry.getKey(), value.getAsDouble());
      else map.putString(entry.getKey(), value.getAsString());
    }
    return map;
  }

  /**
   * Only objects and numbers get their own types here. Every other element goes through
   * getAsString, so a boolean becomes "true" or "false".
   */
  private static WritableArray toArray(JsonArray json) {
    WritableArray array = Arguments.createArray();
    for (JsonElement value : json) {
      if (value.isJsonObject()) array.pushMap(toMap(value.getAsJsonObject()));
      else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) array.pushDouble(value.getAsDouble());
      else array.pushString(value.getAsString());
    }
    return array;
  }

  /** Runs the main looper until {@code from} starts the next screen. */
  private static Intent next(Activity from) throws InterruptedException {
    // Gives up after 300 rounds of 100 ms looper time, i.e. 30 s, plus a 10 ms real sleep per
    // round.
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // getNextStartedActivity removes the intent from the shadow's queue, so each start is
      // returned once.
      Intent started = shadowOf(from).getNextStartedActivity();
      // A permission asked for later than the screen's start: the player allows it.
      if (started != null && started.getComponent() == null && started.getAction().endsWith("REQUEST_PERMISSIONS")) {
        allowPermissions(from);
        // Retries without sleeping: the screen's real next start is usually queued right behind
        // the permission request.
        continue;
      }
      if (started != null) return started;
      Thread.sleep(10);
    }
    throw new IllegalStateException("no screen opened from " + from.getClass().getSimpleName());
  }

  private static Activity open(Intent intent) throws Exception {
    // The component's class name is required, so only explicit intents can be opened here.
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    settle();
    return activity;
  }

  /** The player taps "Allow" on the permission dialog the screen asked for. */
  private static void allowPermissions(Activity activity) throws InterruptedException {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // No pending request means there is nothing to answer.
    if (request == null) return;
    // Granting at application level means later checkSelfPermission calls agree with the result
    // delivered below.
    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    // A new int[] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
    // permission reads as granted.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    settle();
  }

  /**
   * One settle is 20 × 100 ms, i.e. 2 s of main-looper time. The 20 ms real sleeps give worker
   * threads, such as network calls to the loopback servers, time to post their results back.
   */
  private static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
  }

  private static void print(Activity activity) {
    List<String> texts = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), texts);
    System.out.println("[SDK] " + activity.getClass().getSimpleName() + ": " + texts);
  }

  private static void collect(View view, List<String> texts) {
    // A view that is GONE or INVISIBLE is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    // Buttons are TextViews, so their labels are collected too. Empty texts are left out.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      // Depth-first in child order, so texts print in layout order.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
  }
}
