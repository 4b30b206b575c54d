package com.lanravo.stub.sync;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the real-time sync server that the SDK's YojimboSyncBridge talks to (a hosted
 * service, not reachable here). A small relay on a free loopback port: {@code SyncRelay.start(0,
 * reconnectMillis)}, {@link #address()} ("127.0.0.1:port", what the sync-server setting holds),
 * {@link #stop()}. It pairs the two players of a match, passes data between them and tells each
 * about the other's absences, returns, departures and the match's end.
 *
 * Wire protocol: one JSON object per line (UTF-8) each way; "type" names the message.
 *  client -> relay
 *   join {match, player}   takes a seat (again, after a lost connection) -> joined {server_time,
 *                          reconnect_ms}; when both seats are taken -> start {players:[ids],
 *                          server_time} to both (to a returning player alone if already started)
 *   data {data}            -> data {player, data} to the other player (data is Base64)
 *   pause / resume         the player's game went to the background / came back -> lost {player,
 *                          reconnect_ms} / reconnected {player} to the other player
 *   done                   the player's part is over (score reported); when every player is done
 *                          or gone -> completed {} to everyone
 *   leave                  -> left {player} to everyone
 *   ping {t}               -> pong {t, server_time}
 *  A connection that closes without "leave" after the match started counts as lost; a player lost
 *  or paused for longer than reconnect_ms has left (left {player} to everyone).
 */
public final class SyncRelay {
    private static final Gson GSON = new Gson();
    private static final int SEATS = 2;

    private final ServerSocket mServer;
    private final long mReconnectMillis;
    private final Map<String, Room> mRooms = new HashMap<>();
    private final Timer mTimer = new Timer("sync-relay-timer", true);

    private SyncRelay(ServerSocket server, long reconnectMillis) {
        mServer = server;
        mReconnectMillis = reconnectMillis;
    }

    /** Starts the relay on 127.0.0.1 (port 0 = a free port). */
    public static SyncRelay start(int port, long reconnectMillis) throws IOException {
        final SyncRelay relay = new SyncRelay(
                new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), reconnectMillis);
        Thread accept = new Thread(relay::acceptLoop, "sync-relay");
        accept.setDaemon(true);
        accept.start();
        return relay;
    }

    /** "host:port" of the relay. */
    public String address() {
        return mServer.getInetAddress().getHostAddress() + ":" + mServer.getLocalPort();
    }

    public void stop() {
        mTimer.cancel();
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Room room : mRooms.values()) {
                for (Conn conn : room.conns.values()) {
                    conn.close();
                }
            }
            mRooms.clear();
        }
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                final Socket socket = mServer.accept();
                Thread reader = new Thread(() -> serve(new Conn(socket)), "sync-relay-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Conn conn) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    conn.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject msg = GSON.fromJson(line, JsonObject.class);
                synchronized (this) {
                    handle(conn, msg);
                }
                if (conn.closed) {
                    return;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // a dropped or garbled connection ends like a closed one
        }
        synchronized (this) {
            if (conn.room != null && conn.room.conns.get(conn.player) == conn) {
                conn.room.conns.remove(conn.player);
                if (!conn.closed) {
                    away(conn.room, conn.player);
                }
            }
        }
        conn.close();
    }

    private void handle(Conn conn, JsonObject msg) {
        String type = msg.get("type").getAsString();
        if ("join".equals(type)) {
            join(conn, msg.get("match").getAsString(), msg.get("player").getAsLong());
            return;
        }
        if ("ping".equals(type)) {
            JsonObject pong = message("pong");
            pong.add("t", msg.get("t"));
            conn.send(pong);
            return;
        }
        Room room = conn.room;
        if (room == null) {
            return;
        }
        long player = conn.player;
        switch (type) {
            case "data":
                JsonObject data = message("data");
                data.addProperty("player", player);
                data.add("data", msg.get("data"));
                sendOthers(room, player, data);
                break;
            case "pause":
                away(room, player);
                break;
            case "resume":
                back(room, player);
                break;
            case "done":
                room.done.add(player);
                checkCompleted(room);
                break;
            case "leave":
                leave(room, player);
                conn.closed = true;
                break;
            default:
                break;
        }
    }

    private void join(Conn conn, String matchId, long player) {
        Room room = mRooms.get(matchId);
        if (room == null) {
            room = new Room();
            mRooms.put(matchId, room);
        }
        if (room.left.contains(player) || (!room.seats.contains(player) && room.seats.size() >= SEATS)) {
            JsonObject refused = message("left");
            refused.addProperty("player", player);
            conn.send(refused);
            conn.closed = true;
            return;
        }
        Conn old = room.conns.put(player, conn);
        if (old != null) {
            old.closed = true;
            old.close();
        }
        conn.room = room;
        conn.player = player;
        room.seats.add(player);
        JsonObject joined = message("joined");
        joined.addProperty("reconnect_ms", mReconnectMillis);
        conn.send(joined);
        if (room.started) {
            conn.send(start(room));
            back(room, player);
        } else if (room.seats.size() == SEATS) {
            room.started = true;
            JsonObject start = start(room);
            for (Conn c : room.conns.values()) {
                c.send(start);
            }
        }
    }

    private JsonObject start(Room room) {
        JsonObject start = message("start");
        JsonArray ids = new JsonArray();
        for (Long id : room.seats) {
            ids.add(id);
        }
        start.add("players", ids);
        return start;
    }

    private void away(final Room room, final long player) {
        if (mServer.isClosed() || !room.started || room.completed || room.left.contains(player)
                || room.timers.containsKey(player)) {
            return;
        }
        JsonObject lost = message("lost");
        lost.addProperty("player", player);
        lost.addProperty("reconnect_ms", mReconnectMillis);
        sendOthers(room, player, lost);
        TimerTask expire = new TimerTask() {
            @Override
            public void run() {
                synchronized (SyncRelay.this) {
                    if (room.timers.get(player) == this) {
                        leave(room, player);
                    }
                }
            }
        };
        room.timers.put(player, expire);
        mTimer.schedule(expire, mReconnectMillis);
    }

    private void back(Room room, long player) {
        TimerTask expire = room.timers.remove(player);
        if (expire == null) {
            return;
        }
        expire.cancel();
        JsonObject reconnected = message("reconnected");
        reconnected.addProperty("player", player);
        sendOthers(room, player, reconnected);
    }

    private void leave(Room room, long player) {
        TimerTask expire = room.timers.remove(player);
        if (expire != null) {
            expire.cancel();
        }
        if (!room.left.add(player)) {
            return;
        }
        JsonObject left = message("left");
        left.addProperty("player", player);
        for (Conn c : new ArrayList<>(room.conns.values())) {
            c.send(left);
        }
        room.conns.remove(player);
        checkCompleted(room);
    }

    private void checkCompleted(Room room) {
        if (room.completed || !room.started) {
            return;
        }
        for (Long seat : room.seats) {
            if (!room.done.contains(seat) && !room.left.contains(seat)) {
                return;
            }
        }
        room.completed = true;
        JsonObject completed = message("completed");
        for (Conn c : room.conns.values()) {
            c.send(completed);
        }
    }

    private void sendOthers(Room room, long player, JsonObject msg) {
        for (Map.Entry<Long, Conn> entry : room.conns.entrySet()) {
            if (entry.getKey() != player) {
                entry.getValue().send(msg);
            }
        }
    }

    private static JsonObject message(String type) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.addProperty("server_time", System.currentTimeMillis());
        return msg;
    }

    /** The players of one match: seats in join order, who is connected, done, gone or away. */
    private static final class Room {
        final Set<Long> seats = new LinkedHashSet<>();
        final Map<Long, Conn> conns = new LinkedHashMap<>();
        final Set<Long> done = new HashSet<>();
        final Set<Long> left = new HashSet<>();
        final Map<Long, TimerTask> timers = new HashMap<>();
        boolean started;
        boolean completed;
    }

    private static final class Conn {
        final Socket socket;
        final Writer out;
        Room room;
        long player;
        volatile boolean closed;

        Conn(Socket socket) {
            this.socket = socket;
            Writer writer = null;
            try {
                writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
            out = writer;
        }

        void send(JsonObject msg) {
            try {
                out.write(GSON.toJson(msg) + "\n");
                out.flush();
            } catch (IOException | NullPointerException ignored) {
                // the reader notices the dead connection
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
