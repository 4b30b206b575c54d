/*
 * Runs each test against a local GameServer: setUp signs a new player up and logs them in through
 * the ApiClient, keeps the stored user, then fetches the server's settings and saves them into
 * LanravoPreferences. The first test records an event through the app's Cognito track manager and
 * checks that the last event held by the Mobile Analytics event client carries its own attribute
 * and the player's id, game id, environment and a time. The second test builds the identity
 * provider from the stored pool id and refreshes a token from the server. tearDown stops the
 * server after each test.
 */
package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.regions.Regions;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Analytics events with the player's attributes; the Cognito identity from the server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private GameServer server;
    private FragmentActivity activity;
    private User user;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start(0);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApiTestSupport.setUp(activity, ApiTestSupport.serverUrl(server));
        ApiClient client = LanravoApplicationDelegate.getApiClient();
        ApiTestSupport.Result<Object> signedUp = new ApiTestSupport.Result<>();
        client.createUserAndLogIn(signedUp, activity);
        // The sign-up result is taken before the stored user is read, because the first test
        // compares the event's userId against this user.
        signedUp.get();
        user = LanravoUserPreferences.instance(activity).getUser();
        ApiTestSupport.Result<SettingCell[]> settings = new ApiTestSupport.Result<>();
        client.api().getSettings(settings);
        // Settings are stored here because the identity test reads the Cognito pool id from them.
        LanravoPreferences.instance(activity).updateSettings(settings.get());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eventsAreRecordedWithTheirAndThePlayersAttributes() {
        LanravoApplicationDelegate.getCognitoTrackManager()
                .trackEvent("MENU_PROFILE", Collections.singletonMap("from", "menu"), null);

        List<AnalyticsEvent> events = MobileAnalyticsManager.getInstance("YOUR_SANDBOX_ANALYTICS_APP_ID")
                .getEventClient().getRecordedEvents();
        // Only the newest recorded event is checked, since the client's list can hold events
        // recorded before this one.
        AnalyticsEvent event = events.get(events.size() - 1);
        assertEquals("MENU_PROFILE", event.getEventType());
        assertEquals("menu", event.getAttribute("from"));
        assertEquals(user.getId(), event.getAttribute("userId"));
        assertEquals("7", event.getAttribute("gameId"));
        assertEquals("sandbox", event.getAttribute("environment"));
        assertNotNull(event.getAttribute("time"));
    }

    @Test
    public void identityProviderGetsThePlayersTokenFromTheServer() throws Exception {
        String pool = LanravoPreferences.instance(activity).getSettings().get("cognito.pool.id").toString();
        LanravoIdentityProvider provider = new LanravoIdentityProvider(activity, null, pool, Regions.US_EAST_1);

        // The credentials provider refreshes off the main thread
        String token = CompletableFuture.supplyAsync(provider::refresh).get(15, TimeUnit.SECONDS);

        assertNotNull(token);
        // The refreshed token must also be kept by the provider, not only returned.
        assertEquals(token, provider.getToken());
        // The identity id must carry the prefix of the US_EAST_1 region the provider was built
        // with; the id itself is the failure message.
        assertTrue(provider.getIdentityId(), provider.getIdentityId().startsWith("us-east-1:"));
        assertEquals("lanravo", provider.getProviderName());
    }
}
