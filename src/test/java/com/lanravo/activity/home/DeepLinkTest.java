/*
 * Sends lanravo.gamelinks.7 VIEW intents to DeepLinkDispatcherActivity and checks how they reach
 * home and the JS side, using the events HomeTestSupport records. The tests cover a link that
 * arrives before home opens and is kept until home is mounted and asks for it. They also cover a
 * kept link asked for twice, links that arrive while tutorials are still on, an unknown link key,
 * and links for another game handled through handleWrongGameDeepLink. A new HomeTestSupport is
 * made per test, but only the tests that call openHome have home open.
 */
package com.lanravo.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.lanravo.R;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.react.modules.LanravoModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deep links: DeepLinkDispatcherActivity and DeepLinkUtil with home and the JS side. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private HomeTestSupport hub;

    @Before
    public void setUp() throws Exception {
        hub = new HomeTestSupport();
    }

    @After
    public void tearDown() {
        hub.close();
    }

    /** Android hands a tapped lanravo.gamelinks.7 link to the dispatcher. */
    private DeepLinkDispatcherActivity link(String linkKey) {
        // The link key is sent as the "link" query parameter. The scheme's 7 matches the game id
        // that ApiTestSupport.setUp stores, so the link is for this game.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("lanravo.gamelinks.7://gamelinks.example/?link=" + linkKey));
        DeepLinkDispatcherActivity dispatcher = Robolectric.buildActivity(DeepLinkDispatcherActivity.class, view).create().get();
        hub.idle();
        // The dispatcher must finish straight away whatever it does with the link.
        assertTrue(dispatcher.isFinishing());
        return dispatcher;
    }

    @Test
    public void aLinkBeforeHomeIsParkedStartsTheGameAndOpensOnceHomeIsMounted() throws Exception {
        // With home not yet open, the dispatcher starts the game's launcher activity instead.
        Intent started = shadowOf(link("showTrophies")).getNextStartedActivity();
        assertEquals(HomeTestSupport.Game.class.getName(), started.getComponent().getClassName());

        hub.openHome();
        // Opening home alone does not deliver the kept link; it arrives only after the module is
        // told home is mounted and asked to process it.
        assertNull(hub.event("switchToTab"));
        hub.module().setHomeScreenMounted(true);
        hub.module().processDeepLinkIntent();
        hub.idle();
        // The switchToTab payload is the tab number, here the trophies tab.
        assertEquals(ReactHomeFragment.Tab.TROPHIES.getTabNumber(), hub.event("switchToTab"));
    }

    @Test
    public void aParkedChatRoomLinkOpensOnceHoweverOftenHomeAsksForTheParkedLink() throws Exception {
        // The game launch started by the dispatcher is taken off the queue and not checked.
        shadowOf(link("chat?roomName=lobby")).getNextStartedActivity();
        hub.openHome();
        hub.module().setHomeScreenMounted(true);
        hub.module().processDeepLinkIntent();
        hub.module().processDeepLinkIntent();
        hub.idle();
        // Two calls must produce exactly one ShowChatMenu, so the first call uses up the kept
        // link.
        assertEquals(1, hub.events.stream().filter(e -> "ShowChatMenu".equals(e[0])).count());
    }

    @Test
    public void linksWaitForTheMatchStreamTutorialAndAnUnknownOneGoesHome() throws Exception {
        HomeActivity home = hub.openHome();
        hub.module().setHomeScreenMounted(true);
        link("showStore");
        // While tutorials are still on for this login, a showStore link on a mounted home makes no
        // tab switch.
        assertNull(hub.event("switchToTab"));

        LanravoModule.disableTutorialsForLogin(home);
        // Moving to FAQ first gives the unknown link somewhere to return home from.
        hub.module().gotoDestination("FAQ", null, null);
        hub.idle();
        link("noSuchPlace");
        // An unknown key brings the contents container back to ReactHomeFragment, pops the JS
        // navigator to its root and switches no tab.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof ReactHomeFragment);
        assertNotNull(hub.event("PopMainNavigatorToRoot"));
        assertNull(hub.event("switchToTab"));
    }

    @Test
    public void anotherGamesLinkOpensThatGameOrElseItsWebInvite() throws Exception {
        hub.openHome();
        Application app = RuntimeEnvironment.getApplication();
        // No activity handles the lanravo.gamelinks.8 scheme yet, so the call opens a web invite
        // URL that carries the player's id.
        hub.module().handleWrongGameDeepLink("8", "Other Game", "7", 1);
        String web = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(web, web.startsWith("http://dl.gamelinks.example/invite/7?user_id=" + hub.userId()));

        // Registering an activity with a VIEW filter for lanravo.gamelinks.8 makes the same call
        // open the link in that app instead of the web.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.GameActivity");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("lanravo.gamelinks.8");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, links);
        hub.module().handleWrongGameDeepLink("8", "Other Game", "7", 1);
        assertEquals("lanravo.gamelinks.8", shadowOf(app).getNextStartedActivity().getData().getScheme());
    }
}
