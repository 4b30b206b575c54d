package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Score reports, aborts and push tokens through the SDK against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MatchReportTest {
    private GameServer server;
    private FragmentActivity activity;
    private User user;
    private Match match;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start(0);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApiTestSupport.setUp(activity, ApiTestSupport.serverUrl(server));
        ApiTestSupport.Result<Object> signedUp = new ApiTestSupport.Result<>();
        LanravoApplicationDelegate.getApiClient().createUserAndLogIn(signedUp, activity);
        signedUp.get();
        user = LanravoUserPreferences.instance(activity).getUser();
        // Tournament 101 has one seat: the match completes with the player's own report.
        match = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(http("POST", "/v1/tournaments/101/matches", "{}"), Match.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String http(String method, String path, String json) throws IOException {
        Request.Builder request = new Request.Builder().url(server.url() + path)
                .header("Authorization", "Bearer " + LanravoPreferences.instance(activity).getGrant().accessToken);
        request.method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    private HashMap report(java.util.function.Consumer<ReportScoreManager.ReportScoreListener> send) throws Exception {
        AtomicReference<HashMap> result = new AtomicReference<>();
        send.accept(new ReportScoreManager.ReportScoreListener() {
            @Override
            public void onReportResult(HashMap map) {
                result.set(map);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ApiTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    private static Map<?, ?> player(Map<?, ?> match) {
        return (Map<?, ?>) ((List<?>) match.get("players")).get(0);
    }

    @Test
    public void asyncScoreIsSentAfterItsDelayAndTheServerComputesTheResult() throws Exception {
        ReportScoreManager reporter = LanravoApplicationDelegate.getReportScoreUtils();

        HashMap result = report(l -> {
            reporter.submit(user, match, new BigDecimal("42"), l, 500);
            assertTrue(reporter.isPostingMatchScore());
        });

        assertEquals("COMPLETE", result.get("status"));
        assertEquals(42.0, player(result).get("score"));
        assertEquals(1.0, player(result).get("place"));
        assertTrue(reporter.areScoresReported());
        assertFalse(reporter.isPostingMatchScore());
    }

    @Test
    public void anAbortIsSentWithItsTypeAndTheStoredMatchIsDropped() throws Exception {
        ReportScoreManager reporter = LanravoApplicationDelegate.getReportScoreUtils();
        LanravoContext.setCurrentMatch(match, null);
        assertEquals(1, LanravoDBHelper.getInstance(activity).getMatches().size());

        HashMap result = report(l -> {
            reporter.abort(user, match, l, 0, AbortObserver.getInstance().getAbnormalAbortType());
            reporter.clearPendingMatch();
        });

        assertEquals(true, player(result).get("aborted"));
        assertEquals("GAME_ABORTED", player(result).get("abort_type"));
        assertTrue(LanravoDBHelper.getInstance(activity).getMatches().isEmpty());
    }

    @Test
    public void aMatchLeftByAKilledAppIsSettledAtTheNextLaunch() throws Exception {
        LanravoContext.setCurrentMatch(match, null);
        LanravoContext.clearCurrentMatch();

        AbortObserver.getInstance().checkForAbortedStates(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ApiTestSupport.await(() -> LanravoDBHelper.getInstance(activity).getMatches().isEmpty());

        String settled = http("GET", "/v1/matches/" + match.getId(), null);
        assertTrue(settled, settled.contains("\"abort_type\":\"APP_TERMINATED\""));
    }

    @Test
    public void thePushTokenIsRegisteredForTheSignedInUser() throws Exception {
        PushRegistrationService.register(activity, "token-1");

        ApiTestSupport.await(() -> {
            try {
                return http("GET", "/v1/users/" + user.getId() + "/push_tokens", null).contains("token-1");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
