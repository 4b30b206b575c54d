/*
 * Plays whole matches through the SDK's public Lanravo calls under Robolectric. The game signs a
 * player up on a local GameServer and launches into HomeActivity. The JS side is imitated by
 * calling LanravoModule.startMatch with a match the test first creates over HTTP. Tests then
 * report scores, abort, send heartbeats, read match data or record metadata. Each result is
 * checked in one or more of three places: the screens started, the events the SDK emits to JS
 * (collected by a DeviceEventManagerModule listener), and the match state read back from the
 * server. One helper reaches into the API client by reflection to count outgoing requests.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.stub.server.GameServer;
import com.lanravo.util.LanravoRandomUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit.RestAdapter;

/** A match started from the home screen's JS side, played by the game and reported back. */
@RunWith(RobolectricTestRunner.class)
public class LanravoMatchTest {
    private GameServer server;
    private HubTestSupport.Game game;
    private HomeActivity home;
    /**
     * Each emitted event is stored as "name=data", so tests find one by its name prefix and a
     * fragment of its payload.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.EventListener listener = (name, data) -> events.add(name + "=" + data);

    @Before
    public void setUp() throws Exception {
        server = GameServer.start(0);
        game = HubTestSupport.game(server);
        HubTestSupport.signUp(game);
        // A signed-up player who has seen the first-run flow makes the launch land on
        // HomeActivity, which openHome relies on.
        LanravoUserPreferences.instance(game).setSeenFTUE(true);
        // The listener is registered through a static call, so tearDown must remove it or later
        // tests would collect this test's events.
        DeviceEventManagerModule.addEventListener(listener);
    }

    /** The game launches the SDK; a returning player lands on home, whose React side runs. */
    private void openHome() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class, HubTestSupport.launch(game)).setup().get();
    }

    @After
    public void tearDown() {
        DeviceEventManagerModule.removeEventListener(listener);
        server.stop();
    }

    private String http(String method, String path, String json) throws IOException {
        // Requests go straight to the server with the grant the SDK stored at sign-up, bypassing
        // the SDK's own client.
        Request.Builder request = new Request.Builder().url(server.url() + path)
                .header("Authorization", "Bearer " + LanravoPreferences.instance(game).getGrant().accessToken);
        // A null json gives a null body, as a GET needs.
        request.method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    private String serverMatch(String matchId) throws Exception {
        return http("GET", "/v1/matches/" + matchId, null);
    }

    private void awaitServerMatch(String matchId, String part) throws Exception {
        // Polls the server, idling the main looper 100 ms before each read so the SDK's posted
        // work can run, until the match JSON contains the expected fragment.
        ApiTestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                return serverMatch(matchId).contains(part);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Counts the requests the SDK's API client hands to its HTTP executor from now on: a request
     * goes there at once, inside the call that sends it.
     */
    private static AtomicInteger requestsFromNowOn() throws Exception {
        // The API client's user service is a dynamic proxy. Its invocation handler is an inner
        // class whose synthetic this$0 field points to the owning RestAdapter.
        Object handler = Proxy.getInvocationHandler(LanravoApplicationDelegate.getApiClient().user());
        Field outer = handler.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        Object adapter = outer.get(handler);
        Field executor = RestAdapter.class.getDeclaredField("httpExecutor");
        executor.setAccessible(true);
        Executor http = (Executor) executor.get(adapter);
        AtomicInteger sent = new AtomicInteger();
        // The adapter's httpExecutor is swapped for a wrapper that counts each request and then
        // hands it to the original executor, so requests still reach the server.
        executor.set(adapter, (Executor) request -> {
            sent.incrementAndGet();
            http.execute(request);
        });
        return sent;
    }

    private static String matchId(Intent play) {
        return ((Match) play.getSerializableExtra(LanravoActivity.MATCH_DATA_INTENT_EXTRA)).getId();
    }

    /** The JS side joins a match of the tournament on the server and has native start the game. */
    private Intent startMatch(int tournamentId) throws Exception {
        JsonObject match = new JsonParser().parse(http("POST", "/v1/tournaments/" + tournamentId + "/matches", "{}")).getAsJsonObject();
        // The server's match JSON is passed through js(), so startMatch receives it in the
        // bridge's own map types.
        LanravoModule.getInstance().startMatch((ReadableMap) js(match));
        // The screen found here is the one native code starts for the match, picked up by idling
        // the main looper.
        return HubTestSupport.nextStarted(home);
    }

    /** A JSON value as the bridge hands it to native code (numbers as doubles). */
    private static Object js(JsonElement json) {
        if (json.isJsonObject()) {
            WritableNativeMap map = new WritableNativeMap();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                // Recurses into each value. A JSON null comes back as null and is written with
                // putNull.
                Object value = js(e.getValue());
                if (value == null) map.putNull(e.getKey());
                else if (value instanceof WritableNativeMap) map.putMap(e.getKey(), (ReadableMap) value);
                else if (value instanceof WritableNativeArray) map.putArray(e.getKey(), (WritableNativeArray) value);
                else if (value instanceof Boolean) map.putBoolean(e.getKey(), (Boolean) value);
                else if (value instanceof Double) map.putDouble(e.getKey(), (Double) value);
                else map.putString(e.getKey(), (String) value);
            }
            return map;
        } else if (json.isJsonArray()) {
            WritableNativeArray array = new WritableNativeArray();
            for (JsonElement item : json.getAsJsonArray()) {
                // Every array element is pushed as a map.
                array.pushMap((ReadableMap) js(item));
            }
            return array;
        } else if (json.isJsonNull()) {
            return null;
        }
        // Numbers become doubles, so an id of 101 arrives as 101.0, as it would from the JS
        // bridge.
        return json.getAsJsonPrimitive().isBoolean() ? json.getAsBoolean()
                : json.getAsJsonPrimitive().isNumber() ? (Object) json.getAsDouble() : json.getAsString();
    }

    @Test
    public void aReportedScoreReturnsHomeAndTheResultReachesTheJsSide() throws Exception {
        openHome();
        Intent play = startMatch(101);
        assertEquals(HubTestSupport.Game.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra(LanravoActivity.START_MATCH_INTENT_EXTRA, false));
        assertTrue(Lanravo.isMatchInProgress());

        Lanravo.reportScore(game, new BigDecimal("42"));

        Intent back = HubTestSupport.nextStarted(game);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        // The return to home carries plow_type 123 and the finished match under plow_match.
        assertEquals(123, back.getIntExtra("plow_type", 0));
        assertEquals(matchId(play), ((Match) back.getSerializableExtra("plow_match")).getId());
        assertFalse(Lanravo.isMatchInProgress());
        // The results event appears later, so the test idles the looper until a
        // DisplayMatchResults event with status COMPLETE is collected.
        ApiTestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return events.stream().anyMatch(e -> e.startsWith("DisplayMatchResults=") && e.contains("\"status\":\"COMPLETE\""));
        });
    }

    @Test
    public void anAbortWithTheGameInFrontIsSentAsGameAborted() throws Exception {
        openHome();
        String matchId = matchId(startMatch(101));

        Lanravo.abortMatch(game, matchId);

        assertEquals(123, HubTestSupport.nextStarted(game).getIntExtra("plow_type", 0));
        // With the game activity in front, the server records the abort type GAME_ABORTED.
        awaitServerMatch(matchId, "\"abort_type\":\"GAME_ABORTED\"");
    }

    @Test
    public void anAbortWithTheGameInTheBackgroundIsSentAsAppBackgrounded() throws Exception {
        ActivityController<HomeActivity> homeController =
                Robolectric.buildActivity(HomeActivity.class, HubTestSupport.launch(game)).setup();
        home = homeController.get();
        Intent play = startMatch(101);
        ActivityController<HubTestSupport.Game> playing = Robolectric.buildActivity(HubTestSupport.Game.class, play).setup();
        // Home finished as the game started; then the player leaves the game for another app.
        homeController.pause().stop().destroy();
        // The game activity is stopped but not destroyed, so it is in the background when the
        // abort comes, and the server records APP_BACKGROUNDED.
        playing.pause().stop();

        Lanravo.abortMatch(playing.get(), matchId(play));

        assertEquals(123, HubTestSupport.nextStarted(playing.get()).getIntExtra("plow_type", 0));
        awaitServerMatch(matchId(play), "\"abort_type\":\"APP_BACKGROUNDED\"");
    }

    @Test
    public void aMatchLeftByAKilledAppIsSettledAtTheNextLaunch() throws Exception {
        openHome();
        String matchId = matchId(startMatch(101));

        // The process dies during the match; the game's next start launches the SDK again.
        game = HubTestSupport.game(server);
        // A fresh game activity and settings imitate a new process. The match still open on the
        // server is then closed with APP_TERMINATED.
        HubTestSupport.launch(game);

        awaitServerMatch(matchId, "\"abort_type\":\"APP_TERMINATED\"");
    }

    @Test
    public void aScoreForAnotherMatchEndsTheMatchAndTellsTheJsSide() throws Exception {
        openHome();
        startMatch(101);

        // The three-argument reportScore names a match id that is not the running one.
        Lanravo.reportScore(game, BigDecimal.ONE, "not-this-match");

        assertEquals(HomeActivity.class.getName(), HubTestSupport.nextStarted(game).getComponent().getClassName());
        assertFalse(Lanravo.isMatchInProgress());
        // Passing events.toString() as the message lists every collected event if none is a
        // MatchIdError.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("MatchIdError=") && e.contains("not-this-match")));
    }

    @Test
    public void heartbeatsGoOutOncePerInterval() throws Exception {
        openHome();
        String matchId = matchId(startMatch(101));

        Lanravo.updatePlayersCurrentScore(game, new BigDecimal("5"), matchId);
        // The first score is sent at once and shows on the server as current_score 5.
        awaitServerMatch(matchId, "\"current_score\":5");
        // Within HEARTBEAT_SECONDS (10 on the server) a new score is not sent.
        AtomicInteger sent = requestsFromNowOn();
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal("7"), matchId);
        // The counter starts only after the first heartbeat, so zero shows that the second score
        // was held back within the interval.
        assertEquals(0, sent.get());
    }

    @Test
    public void cashOnlyHeartbeatsSkipAMatchWithoutCash() throws Exception {
        // With heartbeat.status set to CASH, heartbeats go only for cash matches, and this match
        // has no cash, so none is sent.
        server.setSetting("heartbeat.status", "CASH");
        openHome();
        String matchId = matchId(startMatch(101));

        AtomicInteger sent = requestsFromNowOn();
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal("5"), matchId);

        assertEquals(0, sent.get());
    }

    @Test
    public void theGameReadsItsMatchItsPlayerAndASharedRandomSequence() throws Exception {
        openHome();
        Match match = (Match) startMatch(101).getSerializableExtra(LanravoActivity.MATCH_DATA_INTENT_EXTRA);
        User user = LanravoUserPreferences.instance(game).getUser();

        assertEquals(match.getId(), Lanravo.getMatchInfo(game).getId());
        assertEquals("120", Lanravo.getMatchRules().get("time_limit"));
        // The player returned is the match's entry for the stored user, not the user object
        // itself.
        assertEquals(match.getPlayerByUser(user).getId(), Lanravo.player(game).getId());
        assertEquals(user.getUsername(), Lanravo.currentUserDisplayName(game));
        assertEquals(user.getUsername(), Lanravo.getPlayerDetails(game).getUserName());
        assertEquals(BuildConfig.VERSION_NAME, Lanravo.SDKVersionShort());
        int first = Lanravo.getRandom().nextInt();
        // Another player's device starts its own generator for the match: the same draws.
        Field shared = LanravoRandomUtils.class.getDeclaredField("sInstance");
        shared.setAccessible(true);
        // Clearing the static sInstance makes the next getRandom build a new generator. An equal
        // first draw shows the sequence is fixed for the match, not for one generator instance.
        shared.set(null, null);
        assertEquals(first, Lanravo.getRandom().nextInt());
    }

    /** A Cordova game's delegate, told through reflection as the hybrid host would be. */
    public static class CordovaDelegate {
        /**
         * Set through onMatchWillBegin, which the SDK calls by reflection with the match JSON.
         */
        String matchInfo;

        public void onMatchWillBegin(String matchInfoJson) {
            matchInfo = matchInfoJson;
        }
    }

    @Test
    public void wrapperSettingsAreStoredAndShapeTheGameStart() throws Exception {
        CordovaDelegate delegate = new CordovaDelegate();
        Lanravo.setCrossplatformGameOrientation(game, "landscape");
        Lanravo.setCordovaDelegate(game, delegate);
        Lanravo.setCrossplatformGameEnvironment(game, "Production");
        Lanravo.setCrossplatformGameId(game, "8");
        LanravoPreferences prefs = LanravoPreferences.instance(game);
        assertEquals("8", prefs.getGameId());
        assertTrue(prefs.isProductionEnvironment());
        // The id goes back to 7, the one in the test game's meta-data, before home opens.
        Lanravo.setCrossplatformGameId(game, "7");
        openHome();

        Intent play = startMatch(101);

        // The landscape orientation set earlier reaches the game's start intent.
        assertTrue(play.getBooleanExtra(LanravoActivity.LANDSCAPE_GAME_ORIENTATION_INTENT_EXTRA, false));
        assertTrue(delegate.matchInfo, delegate.matchInfo.contains(matchId(play)));
    }

    @Test
    public void publisherMetadataRecordsUpToTenStringPairs() throws Exception {
        openHome();
        startMatch(101);
        Map<Object, Object> pairs = new HashMap<>();
        for (int i = 0; i < 12; i++) {
            pairs.put("key" + i, "value" + i);
        }
        // The map holds twelve string pairs and one integer. Only ten string attributes are
        // recorded, and the non-string value is dropped.
        pairs.put("score", 3);

        Lanravo.addMetadataForMatchInProgress(pairs, false);

        List<AnalyticsEvent> recorded = MobileAnalyticsManager.getInstance("YOUR_SANDBOX_ANALYTICS_APP_ID")
                .getEventClient().getRecordedEvents();
        // The latest recorded event is taken as the one from this call.
        AnalyticsEvent event = recorded.get(recorded.size() - 1);
        assertEquals(Lanravo.SKZ_PUBLISHER_ANALYTICS_EVENT, event.getEventType());
        assertEquals(10, event.getAllAttributes().keySet().stream().filter(k -> k.startsWith("key")).count());
        assertFalse(event.getAllAttributes().containsKey("score"));
    }

    @Test
    public void aPushTokenIsRegisteredForThePlayer() throws Exception {
        openHome();
        User user = LanravoUserPreferences.instance(game).getUser();

        Lanravo.registerPushToken(game, "token-9");

        // The test polls the player's push tokens on the server until token-9 is listed.
        ApiTestSupport.await(() -> {
            try {
                return http("GET", "/v1/users/" + user.getId() + "/push_tokens", null).contains("token-9");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
