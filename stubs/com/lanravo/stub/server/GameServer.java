package com.lanravo.stub.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Lanravo game server, which this project cannot reach: a small in-memory HTTP
 * server (the JDK's com.sun.net.httpserver) that the example and the tests start on a free
 * loopback port, e.g. {@code GameServer server = GameServer.start(0)}; the app reaches it through
 * its server-URL setting ({@link #url()}). The initial data (settings, tournaments, ad units,
 * support subjects, OTA files) comes from server-data.json next to this class, with
 * "{base_url}" replaced by the server's own URL. Accounts, tokens, matches, scores, tickets and push
 * tokens live in memory ({@link GameData}) until {@link #stop()}.
 *
 * JSON is snake_case both ways (like the SDK's Gson). Errors answer {"name": "...", "message": "..."}
 * (the token endpoint adds OAuth's "error"/"error_description"). A missing resource is 404.
 * Auth "game" = {@code Authorization: Basic base64("<gameId>:")} or a valid Bearer token;
 * "user" = {@code Authorization: Bearer <access_token>}; an unknown or expired token is 401.
 * "own" = a user route whose {id}/{user_id} must be the caller's own id (else 403 FORBIDDEN).
 *
 * ROUTES (method path | auth | request | response)
 *  HEAD|GET /status/available | none | - | 200 ({"status":"available"} on GET)
 *  GET  /ota/{file path}  e.g. /ota/bundle/index.android.bundle, /ota/theme/theme.json | none |
 *       If-None-Match | 200 file + ETag header; 304 (no body) when If-None-Match equals the ETag
 *  -- OAuthApi
 *  POST /v1/oauth/token | Basic only | form (application/x-www-form-urlencoded):
 *       grant_type=password, username, password, scope  or  grant_type=refresh_token,
 *       refresh_token, scope, username | 200 Grant {"access_token","refresh_token","token_type":
 *       "bearer","expires_in":3600,"scope","user_id"}; a refresh token is single-use.
 *       400 {"error":"invalid_grant"} wrong username/password, unknown/used refresh token (or one
 *       of another username); 400 "unsupported_grant_type"; 401 "invalid_client" without Basic
 *  POST /v1/users | Basic (game) | UserPatch {"password", "username"?} | 201 User (anonymous
 *       account, username "Player<id>" when none given); 422 no password; 409 USERNAME_TAKEN
 *  POST /v1/password_resets | game | ResetData {"email_or_username"} | 200
 *       {"email_or_username","status":"SENT"}; 404 USER_NOT_FOUND
 *  -- UserApi
 *  GET  /v1/user | user | - | User (the caller)
 *  GET  /v1/user/deferred_friend_tournament | user | header X-Lanravo-Device-Id |
 *       DeferredTournamentResponse {"match_id","match_code"}, or {} when this device has no invite
 *  GET  /v1/users/{id} | user | - | User
 *  PATCH /v1/users/{id} | own | UserPatch {"username"} and/or {"password","old_password"} | User;
 *       400 INVALID_PASSWORD (old_password wrong or missing); 409 USERNAME_TAKEN;
 *       422 USERNAME_CHANGE_NOT_ALLOWED (a username changes once) / PARAMETER_VALIDATION_ERROR
 *  PUT  /v1/users/{id}/avatar | own | multipart/form-data, part "avatar" (image/*) | User with
 *       "avatar_url" pointing at the next route; 422 no image part
 *  GET  /v1/users/{id}/avatar | none | - | the image bytes
 *  GET  /v1/users/{id}/profile | user | - | UserProfile {"id","username","avatar_url","flag_url",
 *       "matches_played","matches_won","ticketz","last_checkin_at"}
 *  POST /v1/users/{id}/checkin | own | DummyRequest {} | 200 {"user_id","checked_in_at"}
 *  POST /v1/users/{id}/support_tickets | own | SupportTicket {"subject","message","match_id",
 *       "reported_player_id","reported_message_id"} | 201 the ticket + {"id","user_id","status":
 *       "OPEN","unread":false,"created_at"}; 422 empty message.   GET (same path, own) -> tickets[]
 *  GET  /v1/users/{id}/identity | own | - | CognitoIdentity[] [{"id","token"}]
 *  POST /v1/users/{id}/push_tokens | own | {"token","device_id","platform"} | 201 {"user_id",
 *       "token","device_id","platform","registered_at"}; 422 no token.   GET (same path) -> list
 *  POST /v1/users/{user_id}/matches/{match_id}/players/{player_id}/heartbeats | own |
 *       HeartbeatScore {"score","reported_at"} | 201 Heartbeat {"id","user_id","match_id",
 *       "player_id","score","reported_at","received_at"}; 404 match/player; 409 MATCH_ALREADY_REPORTED
 *  -- Matches (score reporting; the SDK's ReportScoreManager)
 *  POST /v1/tournaments/{id}/matches | user | {"match_code"?} | 201 Match: joins the open match of
 *       that tournament (or the one with match_code) or opens a new one; the fee is charged.
 *       422 JOIN_INSUFFICIENT_FUND; 409 MATCH_FULL; 404
 *  GET  /v1/matches/{id} | user | - | Match
 *  POST /v1/matches/{id}/score | user | {"score"} | Match with the results so far; 403 NOT_IN_MATCH;
 *       409 MATCH_ALREADY_REPORTED; 422 no score
 *  POST /v1/matches/{id}/abort | user | {"abort_type"?} | Match (the caller ranks last)
 *       Match = {"id","tournament_id","match_code","status":"IN_PROGRESS"|"COMPLETE","synchronous",
 *       "max_players","scores_reported","rules":[{"name","value"}],"tournament":{...},"created_at",
 *       "completed_at","players":[Player {"id","user_id","name","avatar_url","flag_url",
 *       "current_score" (last heartbeat),"score","aborted","abort_type","reported_at","place",
 *       "z_prize","cash_prize"}]}. When every seat has reported: status COMPLETE,
 *       scores_reported true, place = 1 + players with a better result (higher score; aborted
 *       last), the tournament's z_prize/cash_prize split among the non-aborted first places and
 *       credited, each player's ticketz raised by the tournament's "ticketz".
 *  -- LanravoApi (paths as declared there)
 *  GET  /v1/settings | game | header X-Lanravo-Sdk-Version | SettingCell[] [{"key","value"}];
 *       403 [{"key":"out.of.date.prompt","value":...}] when the SDK version is below the data's
 *       minimum_sdk_version (see setMinimumSdkVersion)
 *  GET  /v1/tournament_categories | game | TournamentCategory[] {"id","name","type","tournaments"}
 *  GET  /v1/ads/mopub | game | MoPubAdUnits[] {"name","portrait_unit_id","landscape_unit_id"}
 *  GET  /v1/support | game | SupportInfo {"ticket_subjects":[],"gdpr_ticket_subjects":[]}
 *  -- PaymentApi: the code calls no method of it; the payment URL may point at this server too.
 *
 * User = {"id","username","email","avatar_url","flag_url","can_update_username","email_verified",
 * "z_balance","cash_balance","ticketz","unclaimed_trophies","unread_support_messages" (the user's
 * tickets marked unread),"created_at"}.
 */
public final class GameServer {
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping().create();
    private static final String ID = "([^/]+)";

    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final String mUrl;
    private final GameData mData;
    private final List<Route> mRoutes = new ArrayList<>();

    private GameServer(HttpServer http) throws IOException {
        mHttp = http;
        InetAddress address = http.getAddress().getAddress();
        String host = address instanceof Inet6Address
                ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
        mUrl = "http://" + host + ":" + http.getAddress().getPort();
        mData = new GameData(mUrl);
        routes();
        // One worker: requests are handled one at a time, in order.
        mExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "game-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(mExecutor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the loopback interface; port 0 takes a free port. */
    public static GameServer start(int port) throws IOException {
        return new GameServer(HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /** The base URL, "http://127.0.0.1:PORT", to put in the app's server-URL setting. */
    public String url() {
        return mUrl;
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    /** Publishes new content for an OTA file, e.g. "theme/theme.json"; its ETag changes with it. */
    public void putOtaFile(String path, String content) {
        synchronized (mData) {
            mData.putOta(path, content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Records that the device (X-Lanravo-Device-Id) followed an invite to a match before install. */
    public void addDeferredInvite(String deviceId, String matchId) {
        synchronized (mData) {
            mData.addInvite(deviceId, matchId);
        }
    }

    /** SDK versions below this get 403 on /v1/settings (the binary is out of date). */
    public void setMinimumSdkVersion(String version) {
        synchronized (mData) {
            mData.minimumSdkVersion = version;
        }
    }

    /** Sets a setting's value (added when the data has no such key), as the game's operator would. */
    public void setSetting(String key, String value) {
        synchronized (mData) {
            mData.setSetting(key, value);
        }
    }

    /** Support writes to the user: a ticket of theirs, marked unread. */
    public void addSupportMessage(String userId, String subject, String message) {
        synchronized (mData) {
            mData.addSupportMessage(userId, subject, message);
        }
    }

    /** The number of trophies the user has earned and not claimed yet. */
    public void setUnclaimedTrophies(String userId, int count) {
        synchronized (mData) {
            mData.user(userId).unclaimedTrophies = count;
        }
    }

    /** Revokes every access token (refresh tokens stay valid), as when they expire. */
    public void revokeAccessTokens() {
        synchronized (mData) {
            mData.revokeAccessTokens();
        }
    }

    private void routes() {
        GameData d = mData;
        on("GET", "/status/available", c -> Collections.singletonMap("status", "available"));
        on("GET", "/ota/(.+)", c -> d.ota(c.group(1), c.header("If-None-Match")));

        on("POST", "/v1/oauth/token", c -> {
            c.basicGameId();
            return d.token(c.form());
        });
        on("POST", "/v1/users", c -> {
            c.basicGameId();
            return d.createUser(c.json());
        });
        onGame("POST", "/v1/password_resets", c -> d.resetPassword(c.json()));

        on("GET", "/v1/user", c -> c.user());
        onUser("GET", "/v1/user/deferred_friend_tournament",
                c -> d.deferredInvite(c.header("X-Lanravo-Device-Id")));
        onUser("GET", "/v1/users/" + ID, c -> d.user(c.group(1)));
        on("PATCH", "/v1/users/" + ID, c -> d.updateUser(c.user(), c.group(1), c.json()));
        on("PUT", "/v1/users/" + ID + "/avatar",
                c -> d.setAvatar(c.user(), c.group(1), c.part("avatar")));
        on("GET", "/v1/users/" + ID + "/avatar", c -> d.avatar(c.group(1)));
        onUser("GET", "/v1/users/" + ID + "/profile", c -> d.profile(c.group(1)));
        on("POST", "/v1/users/" + ID + "/checkin", c -> d.checkin(c.user(), c.group(1)));
        on("POST", "/v1/users/" + ID + "/support_tickets",
                c -> d.addTicket(c.user(), c.group(1), c.json()));
        on("GET", "/v1/users/" + ID + "/support_tickets", c -> d.tickets(c.user(), c.group(1)));
        on("GET", "/v1/users/" + ID + "/identity", c -> d.identity(c.user(), c.group(1)));
        on("POST", "/v1/users/" + ID + "/push_tokens",
                c -> d.addPushToken(c.user(), c.group(1), c.json()));
        on("GET", "/v1/users/" + ID + "/push_tokens", c -> d.pushTokens(c.user(), c.group(1)));
        on("POST", "/v1/users/" + ID + "/matches/" + ID + "/players/" + ID + "/heartbeats",
                c -> d.heartbeat(c.user(), c.group(1), c.group(2), c.group(3), c.json()));

        on("POST", "/v1/tournaments/" + ID + "/matches",
                c -> d.join(c.user(), c.group(1), c.json()));
        onUser("GET", "/v1/matches/" + ID, c -> d.match(c.group(1)));
        on("POST", "/v1/matches/" + ID + "/score",
                c -> d.report(c.user(), c.group(1), c.json(), false));
        on("POST", "/v1/matches/" + ID + "/abort",
                c -> d.report(c.user(), c.group(1), c.json(), true));

        onGame("GET", "/v1/settings", c -> d.settings(c.header("X-Lanravo-Sdk-Version")));
        onGame("GET", "/v1/support", c -> d.seed("support"));
        onGame("GET", "/v1/tournament_categories", c -> d.seed("tournament_categories"));
        onGame("GET", "/v1/ads/mopub", c -> d.seed("ad_units"));
    }

    private void on(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(path), handler));
    }

    /** A route that needs a signed-in user (a valid Bearer token). */
    private void onUser(String method, String path, Handler handler) {
        on(method, path, c -> {
            c.user();
            return handler.handle(c);
        });
    }

    /** A route that needs game credentials (Basic) or a valid Bearer token. */
    private void onGame(String method, String path, Handler handler) {
        on(method, path, c -> {
            c.game();
            return handler.handle(c);
        });
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            GameData.Reply reply;
            try {
                reply = dispatch(ex);
            } catch (GameData.Failure f) {
                reply = new GameData.Reply(f.status, f.body);
            } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
                reply = new GameData.Reply(400, GameData.error("PARAMETER_VALIDATION_ERROR",
                        "Malformed request: " + e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new GameData.Reply(500, GameData.error("SERVER_ERROR", String.valueOf(e)));
            }
            send(ex, reply);
        } finally {
            ex.close();
        }
    }

    private GameData.Reply dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        boolean known = false;
        for (Route route : mRoutes) {
            Matcher m = route.path.matcher(path);
            if (!m.matches()) {
                continue;
            }
            known = true;
            if (route.method.equals(method) || ("HEAD".equals(method) && "GET".equals(route.method))) {
                Call call = new Call(ex, m, GameData.readAll(ex.getRequestBody()));
                Object out;
                synchronized (mData) {
                    out = route.handler.handle(call);
                }
                return out instanceof GameData.Reply ? (GameData.Reply) out : new GameData.Reply(200, out);
            }
        }
        throw known ? GameData.fail(405, "METHOD_NOT_ALLOWED", method + " " + path)
                : GameData.fail(404, "NOT_FOUND", path);
    }

    private static void send(HttpExchange ex, GameData.Reply reply) throws IOException {
        byte[] body = null;
        if (reply.body instanceof byte[]) {
            body = (byte[]) reply.body;
        } else if (reply.body != null) {
            body = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (body == null || reply.status == 304 || "HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static Map<String, String> decodePairs(String raw) {
        Map<String, String> pairs = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return pairs;
        }
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                pairs.put(URLDecoder.decode(key, "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return pairs;
    }

    private interface Handler {
        Object handle(Call call);
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    /** One request: path groups, headers, body decoders and the caller's credentials. */
    private final class Call {
        private final HttpExchange mEx;
        private final Matcher mPath;
        private final byte[] mBody;

        Call(HttpExchange ex, Matcher path, byte[] body) {
            mEx = ex;
            mPath = path;
            mBody = body;
        }

        String group(int i) {
            return mPath.group(i);
        }

        String header(String name) {
            return mEx.getRequestHeaders().getFirst(name);
        }

        Map<String, String> form() {
            return decodePairs(new String(mBody, StandardCharsets.UTF_8));
        }

        JsonElement jsonValue() {
            String text = new String(mBody, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        }

        JsonObject json() {
            JsonElement value = jsonValue();
            if (!value.isJsonObject()) {
                throw GameData.fail(400, "PARAMETER_VALIDATION_ERROR", "A JSON object is expected");
            }
            return value.getAsJsonObject();
        }

        /** The part of a multipart/form-data body with that name, or null. */
        GameData.Part part(String name) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                    .matcher(String.valueOf(header("Content-Type")));
            if (!boundary.find()) {
                throw GameData.fail(400, "PARAMETER_VALIDATION_ERROR", "multipart/form-data expected");
            }
            String text = new String(mBody, StandardCharsets.ISO_8859_1);
            for (String chunk : text.split(Pattern.quote("--" + boundary.group(1)))) {
                int split = chunk.indexOf("\r\n\r\n");
                if (split < 0 || !chunk.substring(0, split).contains("name=\"" + name + "\"")) {
                    continue;
                }
                String content = chunk.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)")
                        .matcher(chunk.substring(0, split));
                return new GameData.Part(type.find() ? type.group(1).trim() : null,
                        content.getBytes(StandardCharsets.ISO_8859_1));
            }
            return null;
        }

        /** The game id of "Authorization: Basic base64(gameId:)"; 401 invalid_client without it. */
        String basicGameId() {
            String auth = header("Authorization");
            if (auth != null && auth.startsWith("Basic ")) {
                try {
                    String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                            StandardCharsets.UTF_8);
                    int colon = decoded.indexOf(':');
                    if (colon > 0) {
                        return decoded.substring(0, colon);
                    }
                } catch (IllegalArgumentException ignored) {
                    // not base64: rejected below
                }
            }
            throw GameData.oauthFail(401, "invalid_client", "Game credentials (Basic) are required");
        }

        /** The Bearer user; 401 for a missing, unknown or expired token. */
        GameData.User user() {
            String auth = header("Authorization");
            GameData.User user = auth != null && auth.startsWith("Bearer ")
                    ? mData.userForToken(auth.substring(7).trim()) : null;
            if (user == null) {
                throw GameData.fail(401, "INVALID_TOKEN", "A valid access token is required");
            }
            return user;
        }

        /** Game credentials or a valid Bearer token; returns the Bearer user, if any. */
        GameData.User game() {
            String auth = header("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                return user();
            }
            basicGameId();
            return null;
        }
    }
}
