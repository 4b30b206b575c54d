/*
 * Keeps one sync session in static fields guarded by sLock and drives it from three kinds of
 * thread: callers on any thread, a single daemon network thread that connects, reconnects, pings
 * and writes, and one reader thread per open socket that parses incoming lines.
 * registerSyncDelegate must run first, since it records the context, address, match and player
 * that connect reads. Each reader line passes through handle, which updates the shared state under
 * the lock and posts delegate callbacks to the main looper through deliver. The sSession counter
 * ties every connect, reader and retry to the session that started it, so disconnectClient or a
 * new match silences older ones.
 */
package com.lanravo.sync;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.LanravoSync;
import com.lanravo.UnitySyncDataWrapper;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoBaseActivity;
import com.lanravo.util.LanravoBaseCordovaActivity;
import com.lanravo.util.LanravoBaseNativeActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The client side of a real-time (sync) match. It connects to the sync server named by
 * {@link LanravoPreferences#getSyncServerAddress()} for the current match, sends the game's data,
 * and hands what the server reports (data, players leaving, losing and regaining their
 * connection, the match completing) to {@link LanravoSync#getDelegate()} on the main thread.
 * <p>
 * The server speaks JSON lines: join/data/pause/resume/done/leave/ping from the client;
 * joined/start/data/lost/reconnected/left/completed/pong back. Data travels as Base64.
 */
public final class YojimboSyncBridge {
    private static final String TAG = "YojimboSyncBridge";
    /**
     * Passed to Socket.connect; an unreachable server fails after three seconds instead of
     * blocking the network thread.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    /**
     * Delay between reconnection attempts while the player's deadline has not passed.
     */
    private static final long RETRY_MS = 500;
    /**
     * Period of the ping messages that startAnalytics schedules.
     */
    private static final long ANALYTICS_PERIOD_MS = 1000;
    private static final Gson GSON = new Gson();

    /**
     * Guards all mutable static state below; socket writes are not done under it but under the
     * writer's own monitor.
     */
    private static final Object sLock = new Object();
    /**
     * One thread runs connects, retry schedules, pings and writes in submission order; as a daemon
     * it does not keep the process alive.
     */
    private static final ScheduledExecutorService sNetwork = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "yojimbo-network");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Application context from the last non-null activity; while null, registerSyncDelegate does
     * nothing.
     */
    private static Context sContext;
    /**
     * Match this bridge has joined; a registration for the same id returns early, and
     * disconnectClient clears it so that match can be joined again.
     */
    private static String sMatchId;
    /**
     * "host:port" text, split at its last colon in connect.
     */
    private static String sAddress;
    /**
     * Set only once a connect for the current session succeeds; null means offline, which
     * getConnectedPlayerCount and getAnalyticsSummary report.
     */
    private static Socket sSocket;
    private static Writer sWriter;
    /** Bumped on each new session so that a late reader of an older one stays quiet. */
    private static int sSession;
    private static long sCurrentPlayerId;
    private static long sOpponentPlayerId;
    private static final Set<Long> sConnectedPlayers = new LinkedHashSet<>();
    /** Players away from the match and the uptime by which they must be back. */
    private static final Map<Long, Long> sReconnectDeadlines = new HashMap<>();
    /**
     * Reconnect window from the server's "joined" message; resetMatchState leaves it as is, and
     * the next "joined" replaces it.
     */
    private static long sReconnectWindowMs;
    /**
     * Server wall clock minus local wall clock; for server_time 1,000,500 read at local 1,000,000
     * it becomes 500.
     */
    private static long sServerOffsetMs;
    private static boolean sMatchCompleted;
    private static boolean sLeft;
    private static boolean sPaused;
    private static final List<Runnable> sOnCompleted = new ArrayList<>();

    private static ScheduledFuture<?> sAnalytics;
    private static long sPacketsSent;
    private static long sPacketsReceived;
    /**
     * -1 until the first pong arrives, shown as "-" in the summary.
     */
    private static long sLastRoundTripMs = -1;

    private YojimboSyncBridge() {
    }

    /**
     * Called when the game registers its sync delegate: connects to the sync server for the
     * current match when that match is a real-time one and is not connected yet.
     */
    public static void registerSyncDelegate(Activity activity) {
        // A null activity keeps the previously stored context.
        if (activity != null) {
            sContext = activity.getApplicationContext();
        }
        Match match = LanravoContext.getCurrentMatch();
        Tournament tournament = LanravoContext.getCurrentTournament();
        if (match == null || tournament == null || !tournament.isSynchronous() || sContext == null) {
            return;
        }
        synchronized (sLock) {
            // A match already joined or being joined is skipped, so repeated registrations do not
            // open a second connection.
            if (match.getId() == null || match.getId().equals(sMatchId)) {
                return;
            }
            Player player = match.getPlayerByUser(LanravoUserPreferences.instance(sContext).getUser());
            String address = LanravoPreferences.instance(sContext).getSyncServerAddress();
            if (player == null || address.isEmpty()) {
                ContraUtils.log(TAG, "w", "No player or sync server for match " + match.getId());
                return;
            }
            // Must precede setting the ids, because resetMatchState zeroes sCurrentPlayerId.
            resetMatchState();
            sMatchId = match.getId();
            sAddress = address;
            // The player's id text is parsed as a long; a non-numeric id throws here, under the
            // lock.
            sCurrentPlayerId = Long.parseLong(player.getId());
            sConnectedPlayers.add(sCurrentPlayerId);
            // The new number is captured so the connection, its reader and its retries can tell
            // whether they still belong to the live session.
            final int session = ++sSession;
            sNetwork.execute(() -> connect(session, false));
        }
    }

    public static boolean isMatchCompleted() {
        synchronized (sLock) {
            return sMatchCompleted;
        }
    }

    /** Sends the game's data to the other player. */
    public static void sendData(byte[] data) {
        JsonObject msg = message("data");
        // NO_WRAP keeps the Base64 on one line, which the newline-delimited protocol requires.
        msg.addProperty("data", Base64.encodeToString(data, Base64.NO_WRAP));
        send(msg);
    }

    /** Players in the match and connected now, the current player included. */
    public static int getConnectedPlayerCount() {
        synchronized (sLock) {
            // An offline bridge reports 0 even though the set may still hold ids.
            return sSocket == null ? 0 : sConnectedPlayers.size();
        }
    }

    public static long getOpponentPlayerId() {
        synchronized (sLock) {
            return sOpponentPlayerId;
        }
    }

    public static long getCurrentPlayerId() {
        synchronized (sLock) {
            return sCurrentPlayerId;
        }
    }

    /** The sync server's clock in seconds. */
    public static double getServerTime() {
        synchronized (sLock) {
            // With currentTimeMillis 1,000,000 and offset 500 this returns 1000.5.
            return (System.currentTimeMillis() + sServerOffsetMs) / 1000.0;
        }
    }

    /** Milliseconds the player has left to come back before leaving the match; 0 when not away. */
    public static long getTimeLeftForReconnection(long playerId) {
        synchronized (sLock) {
            Long deadline = sReconnectDeadlines.get(playerId);
            // Deadlines are in now() milliseconds; deadline 10,000 at now 9,200 gives 800, and a
            // passed deadline is clamped to 0.
            return deadline == null ? 0 : Math.max(0, deadline - now());
        }
    }

    /** The game went to the background: the other player is told this one is away. */
    public static void onActivityPaused() {
        synchronized (sLock) {
            // The flag is set even when send drops the message offline, so a later resume is still
            // sent.
            sPaused = true;
        }
        send(message("pause"));
    }

    /** The game is back in front. */
    public static void onActivityResumed() {
        synchronized (sLock) {
            // Only a resume that follows a pause sends anything, so repeated resumes produce one
            // message.
            if (!sPaused) {
                return;
            }
            sPaused = false;
        }
        send(message("resume"));
    }

    /**
     * Tells the server that this player is done, and runs the given task once the whole match has
     * completed (at once when it already has).
     */
    public static void handleMatchCompleted(Runnable onCompleted) {
        synchronized (sLock) {
            // When not yet completed the task is queued and the local is nulled, which selects the
            // "done" branch after the lock is released.
            if (!sMatchCompleted) {
                sOnCompleted.add(onCompleted);
                onCompleted = null;
            }
        }
        if (onCompleted != null) {
            // Already completed: the task runs on the main thread and no "done" is sent.
            main().post(onCompleted);
        } else {
            send(message("done"));
        }
    }

    /**
     * Closes the connection to the sync server; the match's state is dropped, and the game's
     * activity leaves its sync-match state (its overlay goes).
     */
    public static void disconnectClient() {
        synchronized (sLock) {
            // Bumping the session first makes the closing reader, its connectionLost and any
            // pending retry return early.
            sSession++;
            closeSocket();
            resetMatchState();
            sMatchId = null;
            if (sAnalytics != null) {
                // cancel(false) lets a ping that is already running finish.
                sAnalytics.cancel(false);
                sAnalytics = null;
            }
        }
        // Activity cleanup touches UI state, so it runs on the main looper.
        main().post(() -> {
            LanravoBaseActivity.cleanupSyncMatchState();
            LanravoBaseNativeActivity.cleanupSyncMatchState();
            LanravoBaseCordovaActivity.cleanupSyncMatchState();
        });
    }

    /** Measures the connection (round trips, packets) for the sync analytics overlay. */
    public static void startAnalytics() {
        synchronized (sLock) {
            // Only one ping schedule runs at a time; it is cleared only by disconnectClient.
            if (sAnalytics != null) {
                return;
            }
            // The pong echoes t, so a ping sent at 5,000 answered at 5,040 gives a 40 ms round
            // trip; pings while offline are dropped by send.
            sAnalytics = sNetwork.scheduleAtFixedRate(() -> {
                JsonObject ping = message("ping");
                ping.addProperty("t", now());
                send(ping);
            }, 0, ANALYTICS_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** One line of the analytics the overlay shows. */
    public static String getAnalyticsSummary() {
        synchronized (sLock) {
            // For example "sync online players 2 rtt 40 ms sent 10 recv 9".
            return "sync " + (sSocket == null ? "offline" : "online") + " players "
                    + sConnectedPlayers.size() + " rtt " + (sLastRoundTripMs < 0 ? "-" : sLastRoundTripMs + " ms")
                    + " sent " + sPacketsSent + " recv " + sPacketsReceived;
        }
    }

    /**
     * Callers hold sLock; the match id, address, reconnect window, server offset and analytics
     * schedule are left untouched.
     */
    private static void resetMatchState() {
        sConnectedPlayers.clear();
        sReconnectDeadlines.clear();
        sOnCompleted.clear();
        sOpponentPlayerId = 0;
        sCurrentPlayerId = 0;
        sMatchCompleted = false;
        sLeft = false;
        sPaused = false;
        sPacketsSent = 0;
        sPacketsReceived = 0;
        sLastRoundTripMs = -1;
    }

    /**
     * Caller holds sLock; close errors are ignored and both fields are cleared either way.
     */
    private static void closeSocket() {
        if (sSocket != null) {
            try {
                sSocket.close();
            } catch (IOException ignored) {
            }
        }
        sSocket = null;
        sWriter = null;
    }

    /** Runs on the network thread: opens the connection and joins the match. */
    private static void connect(int session, boolean reconnecting) {
        String address;
        // Match and player are copied under the lock so the join carries one consistent snapshot.
        JsonObject join = message("join");
        synchronized (sLock) {
            if (session != sSession) {
                return;
            }
            address = sAddress;
            join.addProperty("match", sMatchId);
            join.addProperty("player", sCurrentPlayerId);
        }
        // A missing colon or a non-numeric port throws a RuntimeException, which the catch below
        // handles like a network failure.
        int colon = address.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT_MS);
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // If the session changed during the blocking connect, the fresh socket is closed
            // instead of replacing the newer state.
            synchronized (sLock) {
                if (session != sSession) {
                    socket.close();
                    return;
                }
                sSocket = socket;
                sWriter = writer;
            }
            // The join is written before the reader starts, outside sLock; the writer's monitor
            // orders it against concurrent sends.
            write(writer, join);
            // The reconnecting flag travels to the reader so that a "joined" reply can be reported
            // as a reconnection.
            Thread reader = new Thread(() -> read(session, socket, reconnecting), "yojimbo-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | RuntimeException e) {
            ContraUtils.log(TAG, "w", e, "Could not reach the sync server at " + address);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // A failed first connection is not retried; only reconnect attempts schedule another
            // one.
            if (reconnecting) {
                retryReconnect(session);
            }
        }
    }

    private static void read(int session, Socket socket, boolean reconnecting) {
        try {
            // Lines are handled strictly in arrival order on this thread.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                handle(session, GSON.fromJson(line, JsonObject.class), reconnecting);
            }
        } catch (IOException | RuntimeException e) {
            ContraUtils.log(TAG, "d", "Sync connection ended: " + e);
        }
        // Reached on end of stream, on an I/O error, or on a malformed line, since a
        // RuntimeException from parsing also leaves the loop.
        connectionLost(session, socket);
    }

    private static void handle(int session, JsonObject msg, boolean reconnecting) {
        String type = msg.get("type").getAsString();
        // Messages without "player" use 0.
        final long player = msg.has("player") ? msg.get("player").getAsLong() : 0;
        synchronized (sLock) {
            if (session != sSession) {
                return;
            }
            // Counts every message of the live session, pongs and unknown types included.
            sPacketsReceived++;
            JsonElement serverTime = msg.get("server_time");
            // Pongs are left out of the clock offset; every other message carrying server_time
            // updates it.
            if (serverTime != null && !"pong".equals(type)) {
                sServerOffsetMs = serverTime.getAsLong() - System.currentTimeMillis();
            }
            switch (type) {
                case "joined":
                    sReconnectWindowMs = msg.get("reconnect_ms").getAsLong();
                    sConnectedPlayers.add(sCurrentPlayerId);
                    if (reconnecting) {
                        sReconnectDeadlines.remove(sCurrentPlayerId);
                        deliver(d -> d.onCurrentPlayerHasReconnected());
                    }
                    return;
                case "start":
                    // The connected set is rebuilt from the server's list, leaving out players
                    // with a pending reconnect deadline; the opponent is the last listed id that
                    // is not the current player.
                    sConnectedPlayers.clear();
                    for (JsonElement id : msg.getAsJsonArray("players")) {
                        if (id.getAsLong() != sCurrentPlayerId) {
                            sOpponentPlayerId = id.getAsLong();
                        }
                        if (!sReconnectDeadlines.containsKey(id.getAsLong())) {
                            sConnectedPlayers.add(id.getAsLong());
                        }
                    }
                    return;
                case "data":
                    final byte[] data = Base64.decode(msg.get("data").getAsString(), Base64.NO_WRAP);
                    deliver(d -> {
                        if (d instanceof LanravoSync.UnitySyncDelegate) {
                            ((LanravoSync.UnitySyncDelegate) d).onDidReceiveData(new UnitySyncDataWrapper(data));
                        } else {
                            d.onDidReceiveData(data);
                        }
                    });
                    return;
                case "lost":
                    sConnectedPlayers.remove(player);
                    // For now() 20,000 and reconnect_ms 15,000 the deadline is 35,000.
                    sReconnectDeadlines.put(player, now() + msg.get("reconnect_ms").getAsLong());
                    deliver(d -> d.onOpponentHasLostConnection(player));
                    return;
                case "reconnected":
                    sReconnectDeadlines.remove(player);
                    sConnectedPlayers.add(player);
                    deliver(d -> d.onOpponentHasReconnected(player));
                    return;
                case "left":
                    sConnectedPlayers.remove(player);
                    sReconnectDeadlines.remove(player);
                    // Marking sLeft stops connectionLost from trying to reconnect this player.
                    if (player == sCurrentPlayerId) {
                        sLeft = true;
                        deliver(d -> d.onCurrentPlayerHasLeftMatch());
                    } else {
                        deliver(d -> d.onOpponentHasLeftMatch(player));
                    }
                    return;
                case "completed":
                    completed();
                    return;
                case "pong":
                    // Round trip from the echoed send time, in now() milliseconds.
                    sLastRoundTripMs = now() - msg.get("t").getAsLong();
                    return;
                default:
                    break;
            }
        }
    }

    /** Holding sLock: marks the match and its tournament completed and runs what waited for it. */
    private static void completed() {
        sMatchCompleted = true;
        Tournament tournament = LanravoContext.getCurrentTournament();
        Match match = LanravoContext.getCurrentMatch();
        // The tournament is marked only when the current match is still the one this session
        // joined.
        if (tournament != null && match != null && match.getId().equals(sMatchId)) {
            tournament.setSyncCompleted(true);
        }
        deliver(d -> d.onMatchCompleted());
        // Queued tasks are posted after the delegate event on the same looper, so onMatchCompleted
        // runs before them.
        for (Runnable runnable : sOnCompleted) {
            main().post(runnable);
        }
        sOnCompleted.clear();
    }

    /** The connection dropped: unless the match is over for this player, try to come back. */
    private static void connectionLost(int session, Socket socket) {
        synchronized (sLock) {
            // Loss of a socket that is no longer current, or of an older session, is ignored.
            if (session != sSession || sSocket != socket) {
                return;
            }
            closeSocket();
            // A completed match or a player who has left is not reconnected.
            if (sMatchCompleted || sLeft) {
                return;
            }
            sConnectedPlayers.remove(sCurrentPlayerId);
            // The deadline is set once per absence, so failed attempts do not extend the window
            // and the delegate hears the loss once.
            if (!sReconnectDeadlines.containsKey(sCurrentPlayerId)) {
                sReconnectDeadlines.put(sCurrentPlayerId, now() + sReconnectWindowMs);
                deliver(d -> d.onCurrentPlayerHasLostConnection());
            }
        }
        retryReconnect(session);
    }

    private static void retryReconnect(final int session) {
        synchronized (sLock) {
            if (session != sSession) {
                return;
            }
            // The nested call takes sLock again, which Java monitors allow; a missing deadline
            // also reads as 0 and ends the match for this player.
            if (getTimeLeftForReconnection(sCurrentPlayerId) <= 0) {
                // Too late: the server has given this player's seat up.
                sReconnectDeadlines.remove(sCurrentPlayerId);
                sLeft = true;
                deliver(d -> d.onCurrentPlayerHasLeftMatch());
                return;
            }
        }
        // connect fails into retryReconnect again, so attempts repeat every 500 ms until a
        // connection succeeds or the deadline passes.
        sNetwork.schedule(() -> connect(session, true), RETRY_MS, TimeUnit.MILLISECONDS);
    }

    private static void send(final JsonObject msg) {
        final Writer writer;
        synchronized (sLock) {
            writer = sWriter;
            // Offline sends are dropped and not counted in sPacketsSent.
            if (writer == null) {
                ContraUtils.log(TAG, "d", "Not connected, dropped " + msg.get("type"));
                return;
            }
            sPacketsSent++;
        }
        // The writer captured under the lock is used, so a socket swapped in later never receives
        // this message.
        sNetwork.execute(() -> {
            try {
                write(writer, msg);
            } catch (IOException e) {
                ContraUtils.log(TAG, "w", e, "Sending to the sync server failed");
            }
        });
    }

    private static void write(Writer writer, JsonObject msg) throws IOException {
        // Serializes the join in connect with queued sends on the same writer.
        synchronized (writer) {
            // The newline ends each message for the server's line reader.
            writer.write(GSON.toJson(msg) + "\n");
            writer.flush();
        }
    }

    private static JsonObject message(String type) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        return msg;
    }

    private static long now() {
        // Monotonic milliseconds, unaffected by wall-clock changes; deadlines and round trips use
        // it, while getServerTime uses the wall clock.
        return System.nanoTime() / 1000000L;
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private interface Event {
        void deliver(LanravoSync.SyncDelegate delegate);
    }

    private static void deliver(final Event event) {
        main().post(() -> {
            // The delegate is read when the event runs, not when it was posted; with none
            // registered the event is dropped.
            LanravoSync.SyncDelegate delegate = LanravoSync.getDelegate();
            if (delegate != null) {
                event.deliver(delegate);
            }
        });
    }
}
