/*
 * Tests ApiClient and LanravoInterceptor. The integration tests start a GameServer on a free port,
 * point the SDK at it under ApiTestSupport.HOST and wait on ApiTestSupport.Result callbacks. They
 * cover sign-up, password login, token refresh after a 401 and retry after a refused connection.
 * The unit tests call the interceptor directly with a Chain from chain(), which plays back given
 * responses in order and records every request sent, so retries and headers can be counted without
 * a network. tearDown stops whatever server the test left in the server field.
 */
package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.stub.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

/**
 * The API client against the game-server stand-in, reached as api.gameserver.example so that
 * requests take LanravoInterceptor's OkHttp path (headers, 401 refresh, retries).
 * (LanravoCallback's error dialogs are not tested here.)
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private GameServer server;
    private FragmentActivity activity;

    /**
     * Each call makes a new activity and reruns ApiTestSupport.setUp, so the client returned is
     * built from this test's server URL and reset statics.
     */
    private ApiClient start(String serverUrl) throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApiTestSupport.setUp(activity, serverUrl);
        return LanravoApplicationDelegate.getApiClient();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns the user the SDK stored after sign-up; get throws an AssertionError if sign-up
     * failed.
     */
    private User signUp(ApiClient client) throws InterruptedException {
        ApiTestSupport.Result<Object> signedUp = new ApiTestSupport.Result<>();
        client.createUserAndLogIn(signedUp, activity);
        signedUp.get();
        return LanravoUserPreferences.instance(activity).getUser();
    }

    @Test
    public void anonymousSignUpStoresTheAccountAndSignsIn() throws Exception {
        server = GameServer.start(0);
        ApiClient client = start(ApiTestSupport.serverUrl(server));

        User user = signUp(client);

        assertNotNull(user.getUsername());
        // The generated password is kept in AccountAuthController under the new username.
        assertNotNull(AccountAuthController.getInstance(activity).getUserCredential(user.getUsername()));
        ApiTestSupport.Result<User> me = new ApiTestSupport.Result<>();
        client.user().getUser(me);
        assertEquals(user.getId(), me.get().getId());
    }

    @Test
    public void passwordLoginThenA401RefreshesTheTokenAndRetries() throws Exception {
        server = GameServer.start(0);
        ApiClient client = start(ApiTestSupport.serverUrl(server));
        User user = signUp(client);
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        // Clearing the grant makes the following login obtain a new one with the password.
        prefs.clearGrant();

        ApiTestSupport.Result<Object> login = new ApiTestSupport.Result<>();
        client.login(user.getUsername(),
                AccountAuthController.getInstance(activity).getUserCredential(user.getUsername()), login);
        login.get();
        String token = prefs.getGrant().accessToken;

        // After revocation the next request is answered 401, so getUser only succeeds if the
        // interceptor refreshes the token and retries; the changed access token shows the refresh
        // happened.
        server.revokeAccessTokens();
        ApiTestSupport.Result<User> me = new ApiTestSupport.Result<>();
        client.user().getUser(me);

        assertEquals(user.getId(), me.get().getId());
        assertNotEquals(token, prefs.getGrant().accessToken);
    }

    @Test
    public void aRequestThatCannotConnectIsRetriedUntilTheServerAnswers() throws Exception {
        GameServer first = GameServer.start(0);
        String url = first.url();
        // Stopping the first server frees its port, so the client's first attempts are refused.
        first.stop();
        ApiClient client = start(ApiTestSupport.serverUrl(first));

        ApiTestSupport.Result<SettingCell[]> settings = new ApiTestSupport.Result<>();
        client.api().getSettings(settings);
        Thread.sleep(300);
        server = GameServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));

        assertNotEquals(0, settings.get().length);
    }

    @Test
    public void aRequestToAnotherHostIsRetriedWithoutTheLanravoHeaders() throws Exception {
        // Port 1 only gives the SDK a server URL; the interceptor is called directly, so no
        // connection is made.
        start("http://" + ApiTestSupport.HOST + ":1");
        List<Request> sent = new ArrayList<>();

        // The first answer is null, so the first attempt throws; exactly two sends means one
        // retry, and the retry must carry neither the Authorization nor the X-Lanravo-Device-Id
        // header.
        Response response = new LanravoInterceptor.Creator().create()
                .intercept(chain("http://cdn.example/theme.json", sent, null, answer(200, ResponseBody.create(null, "{}"))));

        assertEquals(200, response.code());
        assertEquals(2, sent.size());
        assertNull(sent.get(1).header("Authorization"));
        assertNull(sent.get(1).header("X-Lanravo-Device-Id"));
    }

    @Test
    public void aResponseAnswered401IsClosedBeforeTheRequestIsSentAgain() throws Exception {
        start("http://" + ApiTestSupport.HOST + ":1");
        boolean[] closed = {false};
        // The body's source records close in the flag and does not pass close on to its buffer, so
        // the test can see whether the 401 response was closed.
        ResponseBody body = ResponseBody.create(null, 2, Okio.buffer(new ForwardingSource(new Buffer().writeUtf8("{}")) {
            @Override
            public void close() {
                closed[0] = true;
            }
        }));

        // The 401 answer is followed by a 200, so the interceptor's second proceed gets the good
        // response.
        Response response = new LanravoInterceptor.Creator().create().intercept(chain("http://" + ApiTestSupport.HOST + "/v1/user",
                new ArrayList<>(), answer(401, body), answer(200, ResponseBody.create(null, "{}"))));

        assertEquals(200, response.code());
        assertTrue(closed[0]);
    }

    private static Response answer(int code, ResponseBody body) {
        // Response.Builder requires a request, protocol, code and a non-null message, so
        // placeholders fill the ones the tests do not read.
        return new Response.Builder().request(new Request.Builder().url("http://unused/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("").body(body).build();
    }

    /** The network for one request to url: the answers in turn (null: the connection fails). */
    private static Interceptor.Chain chain(String url, List<Request> sent, Response... answers) {
        // The interceptor gets this request from chain.request().
        Request original = new Request.Builder().url(url).build();
        return (Interceptor.Chain) Proxy.newProxyInstance(Interceptor.Chain.class.getClassLoader(),
                new Class<?>[]{Interceptor.Chain.class}, (proxy, method, args) -> {
                    // Any method other than request is treated as proceed: it records the request
                    // passed in and returns the answer at that position. A null answer throws an
                    // IOException, and more calls than answers throw an index error.
                    if (method.getName().equals("request")) {
                        return original;
                    }
                    sent.add((Request) args[0]);
                    Response answer = answers[sent.size() - 1];
                    if (answer == null) {
                        throw new IOException("connection refused");
                    }
                    return answer;
                });
    }
}
