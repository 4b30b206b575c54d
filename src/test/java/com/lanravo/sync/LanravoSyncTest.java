/*
 * Runs a real-time match between this device and an Opponent socket through a SyncRelay and a
 * GameServer started for each test. setUp stores the server settings, including the relay address,
 * by launching the SDK. It also sets user u1 and a synchronous match in which player 11 is u1 and
 * player 22 is u2, and marks the sync match in progress. Each test registers a delegate that
 * appends every callback to events, connects the Opponent, and polls with await while idling the
 * main looper. tearDown clears the match, delegate and client before stopping the relay and
 * server.
 */
package com.lanravo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanravo.HubTestSupport;
import com.lanravo.LanravoSync;
import com.lanravo.UnitySyncDataWrapper;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.stub.server.GameServer;
import com.lanravo.stub.sync.SyncRelay;
import com.lanravo.util.GameHostingTest;
import com.lanravo.util.LanravoBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A real-time match between this device (player 11) and an opponent (22) through the relay. */
@RunWith(RobolectricTestRunner.class)
public class LanravoSyncTest {
    private static final Gson GSON = new Gson();

    private SyncRelay relay;
    private GameServer server;
    private Tournament tournament;
    /**
     * Delegate callbacks as short strings such as "lost:22". The list is safe to add to from other
     * threads while await reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        relay = SyncRelay.start(0, 400);
        server = GameServer.start(0);
        // The server's settings name the sync server; the game's launch of the SDK stores them.
        server.setSetting("sync_server_address", relay.address());
        HubTestSupport.Game launcher = HubTestSupport.game(server);
        HubTestSupport.launch(launcher);
        LanravoUserPreferences.instance(launcher).updateUser(GSON.fromJson("{id:'u1'}", User.class));
        // The tournament is kept so the test can check isSyncCompleted on this same object after
        // the match ends.
        tournament = GSON.fromJson("{synchronous:true}", Tournament.class);
        LanravoContext.setCurrentMatch(GSON.fromJson(
                "{id:'m1',players:[{id:'11',userId:'u1'},{id:'22',userId:'u2'}]}", Match.class), tournament);
        // Home starts the game for a sync match.
        LanravoBaseActivity.setSyncMatchInProgress();
    }

    @After
    public void tearDown() {
        LanravoContext.clearCurrentMatch();
        LanravoSync.registerSyncDelegate(null, null);
        YojimboSyncBridge.disconnectClient();
        // The main looper is idled after the disconnect so its posted work runs before the relay
        // and server go away.
        shadowOf(Looper.getMainLooper()).idle();
        relay.stop();
        server.stop();
    }

    @Test
    public void playersExchangeDataAndEventsUntilTheMatchCompletes() throws Exception {
        // The debug menu's sync analytics at 1: the game's view shows the overlay.
        LanravoPreferences.instance().toggleSyncAnalyticsStatus();
        LanravoPreferences.instance().toggleSyncAnalyticsStatus();
        ActivityController<GameHostingTest.Game> game = Robolectric.buildActivity(GameHostingTest.Game.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        LanravoSync.registerSyncDelegate(new Recorder(), game.get());
        Opponent opponent = new Opponent(22);
        // Both players must be connected, and the analytics summary must show a millisecond
        // reading, before ids and time are checked.
        await(() -> LanravoSync.getConnectedPlayerCount() == 2);
        await(() -> YojimboSyncBridge.getAnalyticsSummary().contains(" ms "));
        assertEquals(11, LanravoSync.getCurrentPlayerId());
        assertEquals(22, LanravoSync.getOpponentPlayerId());
        // getServerTime is in seconds: times 1000, it must lie within 5 seconds of the local clock
        // in milliseconds.
        assertTrue(Math.abs(LanravoSync.getServerTime() * 1000 - System.currentTimeMillis()) < 5000);

        // Sent bytes arrive at the opponent base64-encoded in "data" ("hi" as "aGk="), with sender
        // 11.
        LanravoSync.sendData("hi".getBytes(StandardCharsets.UTF_8));
        JsonObject data = opponent.next("data");
        assertEquals("aGk=", data.get("data").getAsString());
        assertEquals(11, data.get("player").getAsLong());

        // The opponent's data reaches the delegate as data:yo. Pause makes it lost, gives it a
        // positive reconnection window and leaves one connected player. Resume reconnects it and
        // brings the window to 0.
        opponent.send("{type:'data',data:'eW8='}");
        opponent.send("{type:'pause'}");
        await(() -> events.contains("lost:22"));
        assertTrue(LanravoSync.getTimeLeftForReconnection(22) > 0);
        assertEquals(1, LanravoSync.getConnectedPlayerCount());
        opponent.send("{type:'resume'}");
        await(() -> events.contains("reconnected:22"));
        assertEquals(0, LanravoSync.getTimeLeftForReconnection(22));

        // The game's activity going to the background and back is reported to the opponent.
        game.pause();
        // next skips messages of other types, so each read returns the first "lost" or
        // "reconnected" sent after this point.
        assertEquals(11, opponent.next("lost").get("player").getAsLong());
        game.resume();
        assertEquals(11, opponent.next("reconnected").get("player").getAsLong());

        // Score reporting waits for the match to complete: both players must be done.
        final boolean[] reported = new boolean[1];
        // The handler is registered before the opponent is done. It runs only after both players
        // finish, and completed is then the last event.
        YojimboSyncBridge.handleMatchCompleted(() -> reported[0] = true);
        opponent.send("{type:'done'}");
        await(() -> reported[0]);
        assertEquals("[data:yo, lost:22, reconnected:22, completed]", events.toString());
        assertTrue(LanravoSync.isMatchCompleted());
        assertTrue(tournament.isSyncCompleted());
    }

    @Test
    public void droppedPlayersLeaveAfterTheReconnectionWindow() throws Exception {
        // UnityRecorder gets the data through the wrapper callback, so it is recorded as unity:yo.
        LanravoSync.registerSyncDelegate(new UnityRecorder(), Robolectric.buildActivity(GameHostingTest.Game.class).setup().get());
        Opponent opponent = new Opponent(22);
        await(() -> LanravoSync.getConnectedPlayerCount() == 2);

        opponent.send("{type:'data',data:'eW8='}");
        // Closing the socket without a pause still gives lost, and then left once the reconnection
        // window has passed.
        opponent.socket.close();
        await(() -> events.contains("left:22"));
        assertEquals("[unity:yo, lost:22, left:22]", events.toString());

        // The server itself goes away: this player loses the connection, fails to come back and
        // leaves once the window has passed.
        relay.stop();
        // After the relay stops, this player's own lost and left events follow the opponent's,
        // with no current-reconnected in between.
        await(() -> events.contains("current-left"));
        assertEquals("[unity:yo, lost:22, left:22, current-lost, current-left]", events.toString());
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about 5 seconds), idling the main looper each
        // round so posted callbacks run. The final assert prints the events on a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out; events " + events, condition.getAsBoolean());
    }

    /** The other device, speaking the relay's JSON lines itself. */
    private static final class Opponent {
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        Opponent(long playerId) throws Exception {
            // The relay address comes from the preferences the launch stored, as host:port.
            String[] address = LanravoPreferences.instance().getSyncServerAddress().split(":");
            socket = new Socket(address[0], Integer.parseInt(address[1]));
            // The 5-second read timeout makes next fail instead of hanging when an expected
            // message never arrives.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // Joining match m1 with the given player id is the first line the relay sees from this
            // socket.
            send("{type:'join',match:'m1',player:" + playerId + "}");
        }

        void send(String json) throws Exception {
            // Gson reads the loose single-quoted JSON used in the tests and writes it back out as
            // strict JSON, one message per line.
            out.write(GSON.toJson(GSON.fromJson(json, JsonObject.class)) + "\n");
            out.flush();
        }

        JsonObject next(String type) throws Exception {
            while (true) {
                // Each line is one message. Lines of other types are dropped until the asked type
                // comes.
                JsonObject msg = GSON.fromJson(in.readLine(), JsonObject.class);
                if (type.equals(msg.get("type").getAsString())) {
                    return msg;
                }
            }
        }
    }

    /**
     * Turns each delegate callback into one events entry, so a test can assert the whole order as
     * one string.
     */
    private class Recorder implements LanravoSync.SyncDelegate {
        @Override
        public void onDidReceiveData(byte[] dataPackage) {
            events.add("data:" + new String(dataPackage, StandardCharsets.UTF_8));
        }

        @Override
        public void onOpponentHasLeftMatch(long playerId) {
            events.add("left:" + playerId);
        }

        @Override
        public void onCurrentPlayerHasLeftMatch() {
            events.add("current-left");
        }

        @Override
        public void onCurrentPlayerHasLostConnection() {
            events.add("current-lost");
        }

        @Override
        public void onCurrentPlayerHasReconnected() {
            events.add("current-reconnected");
        }

        @Override
        public void onOpponentHasLostConnection(long playerId) {
            events.add("lost:" + playerId);
        }

        @Override
        public void onOpponentHasReconnected(long playerId) {
            events.add("reconnected:" + playerId);
        }

        @Override
        public void onMatchCompleted() {
            events.add("completed");
        }
    }

    /**
     * Overrides the wrapper data callback, and the recorded unity: entry shows this is the
     * callback that receives the data.
     */
    private class UnityRecorder extends Recorder implements LanravoSync.UnitySyncDelegate {
        @Override
        public void onDidReceiveData(UnitySyncDataWrapper dataWrapper) {
            events.add("unity:" + new String(dataWrapper.getData(), StandardCharsets.UTF_8));
        }
    }
}
