package com.lanravo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * State and rules of the game-server stand-in ({@link GameServer}, whose top comment has the route
 * table): the data loaded from server-data.json plus the accounts, tokens, matches and records the
 * requests create. Callers hold the lock on this object.
 */
final class GameData {
    private static final long TOKEN_SECONDS = 3600;

    String minimumSdkVersion;
    private final String mBaseUrl;
    private final JsonObject mSeed;
    private final Map<Long, JsonObject> mTournaments = new LinkedHashMap<>();
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Token> mAccessTokens = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private final Map<String, Match> mMatches = new LinkedHashMap<>();
    private final Map<String, byte[]> mOta = new HashMap<>();
    private final Map<String, String> mInvites = new HashMap<>();
    private final List<JsonObject> mTickets = new ArrayList<>();
    private final List<JsonObject> mPushTokens = new ArrayList<>();
    private int mNextId = 1000;

    GameData(String baseUrl) throws IOException {
        mBaseUrl = baseUrl;
        InputStream in = GameData.class.getResourceAsStream("server-data.json");
        if (in == null) {
            throw new IOException("server-data.json is not on the classpath");
        }
        String text = new String(readAll(in), StandardCharsets.UTF_8).replace("{base_url}", baseUrl);
        mSeed = JsonParser.parseString(text).getAsJsonObject();
        minimumSdkVersion = mSeed.get("minimum_sdk_version").getAsString();
        for (JsonElement category : mSeed.getAsJsonArray("tournament_categories")) {
            for (JsonElement t : category.getAsJsonObject().getAsJsonArray("tournaments")) {
                mTournaments.put(t.getAsJsonObject().get("id").getAsLong(), t.getAsJsonObject());
            }
        }
        for (Map.Entry<String, JsonElement> file : mSeed.getAsJsonObject("ota").entrySet()) {
            JsonElement v = file.getValue();
            putOta(file.getKey(), (v.isJsonPrimitive() ? v.getAsString() : v.toString())
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- OTA files, settings and the other data from the file

    void putOta(String path, byte[] content) {
        mOta.put(path, content);
    }

    Reply ota(String path, String ifNoneMatch) {
        byte[] file = mOta.get(path);
        failIf(file == null, 404, "NOT_FOUND", "No OTA file " + path);
        String etag = "\"" + sha1(file) + "\"";
        Reply reply = etag.equals(ifNoneMatch) ? new Reply(304, null) : new Reply(200, file);
        reply.type = path.endsWith(".json") ? "application/json" : "application/javascript";
        reply.headers.put("ETag", etag);
        return reply;
    }

    JsonElement settings(String sdkVersion) {
        JsonArray settings = mSeed.getAsJsonArray("settings");
        if (sdkVersion != null && compareVersions(sdkVersion, minimumSdkVersion) < 0) {
            // The client reads the first line of this body for the out-of-date prompt.
            JsonArray prompt = new JsonArray();
            for (JsonElement cell : settings) {
                if ("out.of.date.prompt".equals(string(cell.getAsJsonObject().get("key")))) {
                    prompt.add(cell);
                }
            }
            throw new Failure(403, prompt);
        }
        return settings;
    }

    void setSetting(String key, String value) {
        JsonArray settings = mSeed.getAsJsonArray("settings");
        for (JsonElement cell : settings) {
            if (key.equals(string(cell.getAsJsonObject().get("key")))) {
                cell.getAsJsonObject().addProperty("value", value);
                return;
            }
        }
        settings.add(obj("key", key, "value", value));
    }

    JsonElement seed(String key) {
        return mSeed.get(key);
    }

    JsonObject tournament(String id) {
        JsonObject t = mTournaments.get(Long.parseLong(id));
        failIf(t == null, 404, "TOURNAMENT_NOT_FOUND", "No tournament " + id);
        return t;
    }

    // ---- accounts and tokens

    JsonObject token(Map<String, String> form) {
        String grantType = form.get("grant_type");
        User user;
        if ("password".equals(grantType)) {
            user = userByName(form.get("username"));
            if (user == null || !user.password.equals(form.get("password"))) {
                throw oauthFail(400, "invalid_grant", "Wrong username or password");
            }
        } else if ("refresh_token".equals(grantType)) {
            String userId = mRefreshTokens.remove(String.valueOf(form.get("refresh_token")));
            user = userId == null ? null : mUsers.get(userId);
            String username = form.get("username");
            if (user == null || (username != null && !username.equalsIgnoreCase(user.username))) {
                throw oauthFail(400, "invalid_grant", "Unknown refresh token");
            }
        } else {
            throw oauthFail(400, "unsupported_grant_type", "Unsupported grant_type " + grantType);
        }
        String access = newToken();
        String refresh = newToken();
        mAccessTokens.put(access, new Token(user.id, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        mRefreshTokens.put(refresh, user.id);
        return obj("access_token", access, "refresh_token", refresh, "token_type", "bearer",
                "expires_in", TOKEN_SECONDS, "scope", form.containsKey("scope") ? form.get("scope") : "sdk",
                "user_id", user.id);
    }

    User userForToken(String accessToken) {
        Token token = mAccessTokens.get(accessToken);
        if (token != null && token.expiresAt < System.currentTimeMillis()) {
            mAccessTokens.remove(accessToken);
            token = null;
        }
        return token == null ? null : mUsers.get(token.userId);
    }

    void revokeAccessTokens() {
        mAccessTokens.clear();
    }

    Reply createUser(JsonObject patch) {
        String password = string(patch.get("password"));
        failIf(password == null || password.isEmpty(), 422, "PARAMETER_VALIDATION_ERROR", "No password");
        User user = new User();
        user.id = String.valueOf(mNextId++);
        String username = string(patch.get("username"));
        if (username != null) {
            checkUsername(username, null);
            user.canUpdateUsername = false;
        }
        user.username = username != null ? username : "Player" + user.id;
        user.password = password;
        JsonObject start = mSeed.getAsJsonObject("starting_balance");
        user.zBalance = start.get("z_balance").getAsInt();
        user.cashBalance = start.get("cash_balance").getAsDouble();
        user.createdAt = now();
        mUsers.put(user.id, user);
        return new Reply(201, user);
    }

    JsonObject resetPassword(JsonObject body) {
        String key = String.valueOf(string(body.get("email_or_username"))).trim();
        User user = userByName(key);
        for (User u : mUsers.values()) {
            user = user == null && key.equalsIgnoreCase(u.email) ? u : user;
        }
        failIf(user == null, 404, "USER_NOT_FOUND", "No account for " + key);
        return obj("email_or_username", key, "status", "SENT");
    }

    User user(String id) {
        User user = mUsers.get(id);
        failIf(user == null, 404, "USER_NOT_FOUND", "No user " + id);
        return user;
    }

    User updateUser(User caller, String id, JsonObject patch) {
        User user = own(caller, id);
        String username = string(patch.get("username"));
        String password = string(patch.get("password"));
        failIf(username == null && password == null, 422, "PARAMETER_VALIDATION_ERROR", "No change");
        if (password != null) {
            failIf(!user.password.equals(string(patch.get("old_password"))),
                    400, "INVALID_PASSWORD", "The current password is not correct");
            failIf(password.isEmpty(), 422, "PARAMETER_VALIDATION_ERROR", "The new password is empty");
        }
        boolean rename = username != null && !username.equals(user.username);
        if (rename) {
            failIf(!user.canUpdateUsername,
                    422, "USERNAME_CHANGE_NOT_ALLOWED", "The username can be changed once");
            checkUsername(username, user);
            user.username = username;
            user.canUpdateUsername = false;
        }
        if (password != null) {
            user.password = password;
        }
        return user;
    }

    User setAvatar(User caller, String id, Part avatar) {
        User user = own(caller, id);
        failIf(avatar == null || avatar.content.length == 0 || avatar.type == null
                || !avatar.type.startsWith("image/"),
                422, "PARAMETER_VALIDATION_ERROR", "An image part named avatar is required");
        user.avatar = avatar;
        // A new URL per upload, so image caches fetch the new picture.
        user.avatarUrl = mBaseUrl + "/v1/users/" + id + "/avatar?v=" + mNextId++;
        return user;
    }

    Reply avatar(String id) {
        User user = mUsers.get(id);
        failIf(user == null || user.avatar == null, 404, "NOT_FOUND", "No avatar for " + id);
        Reply reply = new Reply(200, user.avatar.content);
        reply.type = user.avatar.type;
        return reply;
    }

    JsonObject profile(String id) {
        User user = user(id);
        int played = 0;
        int won = 0;
        for (Match m : mMatches.values()) {
            Player p = m.playerOf(id);
            if (p != null && m.completedAt != null) {
                played++;
                won += p.place == 1 && p.aborted == null ? 1 : 0;
            }
        }
        return obj("id", user.id, "username", user.username, "avatar_url", user.avatarUrl,
                "flag_url", user.flagUrl, "matches_played", played, "matches_won", won,
                "ticketz", user.ticketz, "last_checkin_at", user.lastCheckinAt);
    }

    JsonObject checkin(User caller, String id) {
        User user = own(caller, id);
        user.lastCheckinAt = now();
        return obj("user_id", user.id, "checked_in_at", user.lastCheckinAt);
    }

    JsonObject deferredInvite(String deviceId) {
        Match match = deviceId == null ? null : mMatches.get(mInvites.remove(deviceId));
        return match == null ? new JsonObject() : obj("match_id", match.id, "match_code", match.matchCode);
    }

    void addInvite(String deviceId, String matchId) {
        if (!mMatches.containsKey(matchId)) {
            throw new IllegalArgumentException("No match " + matchId);
        }
        mInvites.put(deviceId, matchId);
    }

    Reply addTicket(User caller, String id, JsonObject ticket) {
        own(caller, id);
        String message = string(ticket.get("message"));
        failIf(message == null || message.trim().isEmpty(), 422, "PARAMETER_VALIDATION_ERROR", "No message");
        JsonObject stored = ticket.deepCopy();
        for (Map.Entry<String, JsonElement> e : obj("id", String.valueOf(mNextId++), "user_id", id,
                "status", "OPEN", "unread", false, "created_at", now()).entrySet()) {
            stored.add(e.getKey(), e.getValue());
        }
        mTickets.add(stored);
        return new Reply(201, stored);
    }

    /** A message from support to the user: a ticket of theirs, marked unread. */
    void addSupportMessage(String userId, String subject, String message) {
        User user = user(userId);
        mTickets.add(obj("id", String.valueOf(mNextId++), "user_id", userId, "subject", subject,
                "message", message, "status", "OPEN", "unread", true, "created_at", now()));
        user.unreadSupportMessages++;
    }

    List<JsonObject> tickets(User caller, String id) {
        own(caller, id);
        return withUser(mTickets, id);
    }

    JsonArray identity(User caller, String id) {
        own(caller, id);
        String region = "us-east-1";
        for (JsonElement cell : mSeed.getAsJsonArray("settings")) {
            if ("cognito.region".equals(string(cell.getAsJsonObject().get("key")))) {
                region = string(cell.getAsJsonObject().get("value"));
            }
        }
        // One identity per user, with a fresh login token on each call.
        JsonArray identities = new JsonArray();
        identities.add(obj("id", region + ":" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)),
                "token", newToken()));
        return identities;
    }

    Reply addPushToken(User caller, String id, JsonObject body) {
        own(caller, id);
        String token = string(body.get("token"));
        failIf(token == null || token.isEmpty(), 422, "PARAMETER_VALIDATION_ERROR", "No push token");
        mPushTokens.removeIf(t -> token.equals(string(t.get("token"))));
        JsonObject stored = obj("user_id", id, "token", token, "device_id", string(body.get("device_id")),
                "platform", string(body.get("platform")), "registered_at", now());
        mPushTokens.add(stored);
        return new Reply(201, stored);
    }

    List<JsonObject> pushTokens(User caller, String id) {
        own(caller, id);
        return withUser(mPushTokens, id);
    }

    // ---- matches, heartbeats and results

    Reply join(User caller, String tournamentId, JsonObject body) {
        JsonObject t = tournament(tournamentId);
        long tid = t.get("id").getAsLong();
        String code = string(body.get("match_code"));
        Match match = code == null ? null : matchByCode(code);
        if (code != null) {
            failIf(match == null || match.tournamentId != tid, 404, "MATCH_NOT_FOUND", "No match " + code);
            if (match.playerOf(caller.id) != null) {
                return new Reply(200, match);
            }
            failIf(match.players.size() >= match.maxPlayers, 409, "MATCH_FULL", "The match is full");
        } else {
            for (Match m : mMatches.values()) {
                if (match == null && m.tournamentId == tid && m.players.size() < m.maxPlayers
                        && m.playerOf(caller.id) == null) {
                    match = m;
                }
            }
        }
        int zFee = t.get("z_fee").getAsInt();
        double cashFee = t.get("cash_fee").getAsDouble();
        failIf(caller.zBalance < zFee || caller.cashBalance < cashFee,
                422, "JOIN_INSUFFICIENT_FUND", "Not enough funds to enter");
        caller.zBalance -= zFee;
        caller.cashBalance -= cashFee;
        if (match == null) {
            match = new Match();
            match.id = UUID.randomUUID().toString();
            match.tournamentId = tid;
            match.matchCode = newToken().substring(0, 6).toUpperCase();
            match.synchronous = t.get("synchronous").getAsBoolean();
            match.maxPlayers = t.get("max_players").getAsInt();
            match.rules = t.get("rules");
            match.tournament = t;
            match.createdAt = now();
            mMatches.put(match.id, match);
        }
        Player player = new Player();
        player.id = String.valueOf(mNextId++);
        player.userId = caller.id;
        player.name = caller.username;
        player.avatarUrl = caller.avatarUrl;
        player.flagUrl = caller.flagUrl;
        match.players.add(player);
        return new Reply(201, match);
    }

    Match match(String id) {
        Match match = mMatches.get(id);
        failIf(match == null, 404, "MATCH_NOT_FOUND", "No match " + id);
        return match;
    }

    Reply heartbeat(User caller, String userId, String matchId, String playerId, JsonObject body) {
        own(caller, userId);
        Player player = match(matchId).playerOf(userId);
        failIf(player == null || !player.id.equals(playerId),
                404, "PLAYER_NOT_FOUND", "No player " + playerId + " of this user in the match");
        failIf(player.reportedAt != null, 409, "MATCH_ALREADY_REPORTED", "The final score is in");
        BigDecimal score = decimal(body.get("score"));
        failIf(score == null, 422, "PARAMETER_VALIDATION_ERROR", "A score is required");
        player.currentScore = score;
        return new Reply(201, obj("id", String.valueOf(mNextId++), "user_id", userId, "match_id", matchId,
                "player_id", playerId, "score", score, "reported_at", string(body.get("reported_at")),
                "received_at", now()));
    }

    /** A final score (or an abort) of the caller; the results are settled once all seats report. */
    Match report(User caller, String matchId, JsonObject body, boolean abort) {
        Match match = match(matchId);
        Player player = match.playerOf(caller.id);
        failIf(player == null, 403, "NOT_IN_MATCH", "The user is not a player of this match");
        failIf(player.reportedAt != null, 409, "MATCH_ALREADY_REPORTED", "The final score is in");
        BigDecimal score = decimal(body.get("score"));
        failIf(!abort && score == null, 422, "PARAMETER_VALIDATION_ERROR", "A score is required");
        player.score = abort ? null : score;
        player.aborted = abort ? Boolean.TRUE : null;
        player.abortType = abort ? string(body.get("abort_type")) : null;
        player.reportedAt = now();
        settle(match);
        return match;
    }

    private void settle(Match match) {
        for (Player p : match.players) {
            if (p.reportedAt == null) {
                return;
            }
        }
        if (match.players.size() < match.maxPlayers) {
            return;
        }
        List<Player> winners = new ArrayList<>();
        for (Player p : match.players) {
            p.place = 1;
            for (Player other : match.players) {
                p.place += other != p && beats(other, p) ? 1 : 0;
            }
            if (p.place == 1 && p.aborted == null) {
                winners.add(p);
            }
            mUsers.get(p.userId).ticketz += match.tournament.get("ticketz").getAsInt();
        }
        for (Player w : winners) {
            w.zPrize = match.tournament.get("z_prize").getAsInt() / winners.size();
            w.cashPrize = match.tournament.get("cash_prize").getAsDouble() / winners.size();
            mUsers.get(w.userId).zBalance += w.zPrize;
            mUsers.get(w.userId).cashBalance += w.cashPrize;
        }
        match.status = "COMPLETE";
        match.scoresReported = true;
        match.completedAt = now();
    }

    private static boolean beats(Player a, Player b) {
        return a.aborted == null && (b.aborted != null || a.score.compareTo(b.score) > 0);
    }

    // ---- helpers

    private User own(User caller, String id) {
        User user = user(id);
        failIf(!user.id.equals(caller.id), 403, "FORBIDDEN", "Only the user may do this");
        return user;
    }

    private User userByName(String username) {
        for (User u : mUsers.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    private void checkUsername(String username, User self) {
        failIf(!username.matches("[A-Za-z0-9_.-]{3,20}"),
                422, "PARAMETER_VALIDATION_ERROR", "A username has 3 to 20 letters, digits or _.-");
        User other = userByName(username);
        failIf(other != null && other != self,
                409, "USERNAME_TAKEN", "The username " + username + " is taken");
    }

    private Match matchByCode(String code) {
        for (Match m : mMatches.values()) {
            if (m.matchCode.equalsIgnoreCase(code)) {
                return m;
            }
        }
        return null;
    }

    private static List<JsonObject> withUser(List<JsonObject> records, String userId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : records) {
            if (userId.equals(string(r.get("user_id")))) {
                found.add(r);
            }
        }
        return found;
    }

    static String string(JsonElement e) {
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static BigDecimal decimal(JsonElement e) {
        return e != null && e.isJsonPrimitive() ? e.getAsBigDecimal() : null;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? Long.parseLong(x[i].replaceAll("\\D", "0")) : 0;
            long v = i < y.length ? Long.parseLong(y[i].replaceAll("\\D", "0")) : 0;
            if (u != v) {
                return Long.compare(u, v);
            }
        }
        return 0;
    }

    private static String now() {
        return Instant.now().toString();
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** A JSON object of key/value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                o.add((String) pairs[i], GameServer.GSON.toJsonTree(pairs[i + 1]));
            }
        }
        return o;
    }

    static JsonObject error(String name, String message) {
        return obj("name", name, "message", message);
    }

    static void failIf(boolean condition, int status, String name, String message) {
        if (condition) {
            throw fail(status, name, message);
        }
    }

    static Failure fail(int status, String name, String message) {
        return new Failure(status, error(name, message));
    }

    static Failure oauthFail(int status, String code, String message) {
        JsonObject error = error(code.toUpperCase(), message);
        error.addProperty("error", code);
        error.addProperty("error_description", message);
        return new Failure(status, error);
    }

    // ---- records (serialised snake_case by GameServer.GSON; transient fields stay private)

    static final class User {
        String id, username, email, avatarUrl, flagUrl;
        boolean canUpdateUsername = true, emailVerified;
        int zBalance, ticketz, unclaimedTrophies, unreadSupportMessages;
        double cashBalance;
        String createdAt;
        transient String password, lastCheckinAt;
        transient Part avatar;
    }

    static final class Player {
        String id, userId, name, avatarUrl, flagUrl;
        BigDecimal currentScore, score;
        Boolean aborted;
        String abortType, reportedAt;
        Integer place, zPrize;
        Double cashPrize;
    }

    static final class Match {
        String id;
        long tournamentId;
        String matchCode;
        String status = "IN_PROGRESS";
        boolean synchronous;
        int maxPlayers;
        boolean scoresReported;
        JsonElement rules;
        JsonObject tournament;
        String createdAt, completedAt;
        final List<Player> players = new ArrayList<>();

        Player playerOf(String userId) {
            for (Player p : players) {
                if (p.userId.equals(userId)) {
                    return p;
                }
            }
            return null;
        }
    }

    private static final class Token {
        final String userId;
        final long expiresAt;

        Token(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    static final class Part {
        final String type;
        final byte[] content;

        Part(String type, byte[] content) {
            this.type = type;
            this.content = content;
        }
    }

    /** A response: status, body (a byte[] as is, anything else as JSON), type and headers. */
    static final class Reply {
        final int status;
        final Object body;
        String type = "application/json; charset=utf-8";
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Ends a request with an error status and body. */
    static final class Failure extends RuntimeException {
        final int status;
        final JsonElement body;

        Failure(int status, JsonElement body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }
}
