/*
 * Tests the LanravoModule bridge methods whose effect lands on the game server that BridgeTestBase
 * starts. Each test sets up state through the user's own API call (call), invokes the module, and
 * then polls with ApiTestSupport.await until the server or the stored user shows the result.
 * serverMatch and player read the match back from the server and pick out this user's entry, so
 * the assertions check the server's copy of the match. Bridge callbacks are caught in
 * AtomicReferences and read once await sees them set, or read at once where the call has already
 * answered.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonObject;
import com.lanravo.LanravoActivity;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.model.Match;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.GameSetting;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** The bridge methods whose work reaches a server: matches, the account, the ping, the cloud store. */
@RunWith(RobolectricTestRunner.class)
public class LanravoModuleServerTest extends BridgeTestBase {

    /**
     * The match is created by the user's own POST and handed to the module as the bridge map. Home
     * must then start the activity named in the manifest metadata (Game), carrying a serializable
     * Match extra with the same id.
     */
    @Test
    public void startMatchStartsTheGameAndItsScoreReachesTheServer() throws Exception {
        JsonObject match = call("POST", "/v1/tournaments/101/matches", "{}");
        String id = match.get("id").getAsString();

        // toMap sends numbers as doubles and arrays as null, as the JS side passes them, so
        // startMatch works from this reduced map.
        module.startMatch(toMap(match));
        Intent[] play = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the one-element array keeps
        // the intent the poll found.
        ApiTestSupport.await(() -> (play[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Game.class.getName(), play[0].getComponent().getClassName());
        assertEquals(id, ((Match) play[0].getSerializableExtra(LanravoActivity.MATCH_DATA_INTENT_EXTRA)).getId());

        // The score goes over as the string "42". The server stores it as the number 42 on this
        // player once the match is COMPLETE.
        module.reportScore(toMap(match), "42");
        // The score is read only after the server reports the match COMPLETE.
        ApiTestSupport.await(() -> serverMatch(id).get("status").getAsString().equals("COMPLETE"));
        assertEquals(42, player(id).get("score").getAsInt());
    }

    @Test
    public void abortMatchAbortsThePlayerOnTheServer() throws Exception {
        JsonObject match = call("POST", "/v1/tournaments/201/matches", "{}");
        String id = match.get("id").getAsString();

        module.abortMatch(toMap(match));
        // String.valueOf also covers a missing "aborted" key: get returns null, valueOf gives
        // "null", and the poll keeps waiting instead of throwing.
        ApiTestSupport.await(() -> String.valueOf(player(id).get("aborted")).equals("true"));
    }

    @Test
    public void updateNativeUserTakesTheServersUserOverTheBalanceTheJsUiSet() throws Exception {
        // The assert shows the balance the JS UI sets (999) is written straight into the stored
        // user.
        module.updateUserBalance(5.0, 999, 0);
        assertEquals(999, LanravoUserPreferences.instance(home).getUser().getZBalance());

        // updateNativeUser fetches the user from the server, and its balance (100 here) replaces
        // the 999 set locally.
        module.updateNativeUser();
        ApiTestSupport.await(() -> LanravoUserPreferences.instance(home).getUser().getZBalance() == 100);
    }

    @Test
    public void thePasswordCheckAnswersTrueForTheRightPasswordAndAnErrorForAWrongOne() throws Exception {
        String username = LanravoUserPreferences.instance(home).getUsername();
        // The password is the credential stored for this username, so the first check must pass.
        String password = AccountAuthController.getInstance(home).getUserCredential(username);
        AtomicReference<Object[]> right = new AtomicReference<>();
        AtomicReference<Object[]> wrong = new AtomicReference<>();

        // Both checks start before any wait. Each callback gets the React args array in the order
        // [error, result].
        module.verifyUserWithPassword(username, password, right::set);
        module.verifyUserWithPassword(username, password + "x", wrong::set);
        ApiTestSupport.await(() -> right.get() != null && wrong.get() != null);

        // Success answers no error and true. Failure answers a null result and an error map whose
        // responseObject holds a localizedDescription.
        assertArrayEquals(new Object[]{null, true}, right.get());
        assertNull(wrong.get()[1]);
        assertTrue(((ReadableMap) wrong.get()[0]).getMap("responseObject").hasKey("localizedDescription"));
    }

    @Test
    public void theAvatarIsPutToThePresignedUrlAndARefusalComesBackAsAnError() throws Exception {
        // The storage the server presigns uploads for: it keeps what is put.
        AtomicReference<String> stored = new AtomicReference<>();
        // Port 0 lets the system pick a free loopback port. The handler records the method,
        // content type and body, then answers 200 with no body (length -1).
        HttpServer storage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        storage.createContext("/", exchange -> {
            stored.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + read(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        storage.start();
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // No await is used, yet the answer is asserted right after: the call has answered by the
        // time it returns. The finally block frees the port even if it throws.
        try {
            module.uploadImageToPresignedURL("aW1hZ2U=", "http://" + ApiTestSupport.HOST + ":"
                    + storage.getAddress().getPort() + "/avatars/1.png?signature=abc", answer::set);
        } finally {
            storage.stop(0);
        }
        assertArrayEquals(new Object[]{null, true}, answer.get());
        // The image string is put unchanged as the body, with PUT and application/octet-stream.
        assertEquals("PUT application/octet-stream aW1hZ2U=", stored.get());

        // The game server's own avatar route takes no unsigned upload.
        module.uploadImageToPresignedURL("aW1hZ2U=", server.url() + "/v1/users/1/avatar", answer::set);
        assertNull(answer.get()[1]);
        assertEquals("Unauthorized", ((ReadableMap) answer.get()[0]).getMap("responseObject").getString("localizedDescription"));
    }

    @Test
    public void thePingAnswersTheRoundTripAndADownServerAnswersTheDisconnectValue() throws Exception {
        AtomicReference<ReadableMap> answer = new AtomicReference<>();
        // The callback receives one map holding the measured ping and an isWifi flag.
        module.pingTSOnceWithCallback(args -> answer.set((ReadableMap) args[0]));
        ApiTestSupport.await(() -> answer.get() != null);
        // A round trip to the local server must come in under 3500.
        assertTrue(answer.get().getInt("ping") < 3500);
        assertTrue(answer.get().hasKey("isWifi"));

        server.stop();
        // The holder is reset to null so the next await waits for the second answer, not the
        // first.
        answer.set(null);
        module.pingTSOnceWithCallback(args -> answer.set((ReadableMap) args[0]));
        ApiTestSupport.await(() -> answer.get() != null);
        // With the server stopped, the ping answers exactly 3500 * 3500.
        assertEquals(3500 * 3500, answer.get().getInt("ping"));
    }

    @Test
    public void aValueKeptInTheCloudStoreIsReadBack() throws Exception {
        AtomicReference<Object> value = new AtomicReference<>();
        module.syncCognitoValues();
        // The first sync gets the player's Cognito identity through the game server; the AWS client
        // keeps it (values set before it is known would be kept under an "unknown" identity).
        SharedPreferences aws = home.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
        ApiTestSupport.await(() -> aws.getString(LanravoPreferences.instance().getSetting(GameSetting.COGNITO_POOL_ID)
                + ".identityId", null) != null);
        // The set and the read need no wait between them: the asserted value is already there when
        // getCognitoValueForKey returns.
        module.setCognitoKeyToValue("soundOn", "false");
        module.getCognitoValueForKey("soundOn", args -> value.set(args[0]));
        assertEquals("false", value.get());
    }

    /**
     * Any failure of the call becomes an AssertionError carrying the cause, so a broken lookup
     * fails the test rather than leaking a checked exception.
     */
    private JsonObject serverMatch(String id) {
        try {
            return call("GET", "/v1/matches/" + id, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Finds this user's entry in the match's players array by user_id. If the user is absent it
     * throws, so callers never get null.
     */
    private JsonObject player(String matchId) {
        String userId = LanravoPreferences.instance().getCurrentUserId();
        for (com.google.gson.JsonElement player : serverMatch(matchId).getAsJsonArray("players")) {
            if (player.getAsJsonObject().get("user_id").getAsString().equals(userId)) {
                return player.getAsJsonObject();
            }
        }
        throw new AssertionError("not in match " + matchId);
    }

    /**
     * Copies the stream in 256-byte chunks until read returns -1, or 0, then decodes the bytes as
     * UTF-8.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
