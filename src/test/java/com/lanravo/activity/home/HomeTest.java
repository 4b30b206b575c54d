package com.lanravo.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.R;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.MenuDrawerFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRoutingService;
import com.lanravo.storage.LanravoPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home (and the over-the-air update it starts) and the debug menu, on the real HomeActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private HomeTestSupport hub;

    @Before
    public void setUp() throws Exception {
        hub = new HomeTestSupport();
    }

    @After
    public void tearDown() {
        hub.close();
    }

    @Test
    public void homeOpensOnTheReactHomeAndTheSideMenuActsAndExits() throws Exception {
        hub.server.setUnclaimedTrophies(hub.userId(), 3);
        hub.server.addSupportMessage(hub.userId(), "Your refund", "We sent your 10 Z back");
        HomeActivity home = hub.openHome();
        FragmentManager fm = home.getSupportFragmentManager();
        assertSame(home, HomeActivity.getHomeActivity());
        ReactRootView root = (ReactRootView) fm.findFragmentById(R.id.contents_container).getView();
        assertTrue(root.getAppProperties().getBoolean("shouldCheckWelcomeBack"));
        View menu = ((MenuDrawerFragment) fm.findFragmentById(R.id.menu_drawer_container)).getView();
        TextView trophies = menu.findViewById(R.id.achievements_badge_text);
        ApiTestSupport.await(() -> trophies.getVisibility() == View.VISIBLE);
        assertEquals("3", trophies.getText().toString());
        assertEquals("1", ((TextView) menu.findViewById(R.id.help_badge_text)).getText().toString());

        TextView z = home.findViewById(R.id.skz_home_footer_z);
        assertEquals("100", z.getText().toString());
        hub.module().updateUserBalance(0, 250, 0);
        assertEquals("250", z.getText().toString());

        menu.findViewById(R.id.menu_help).performClick();
        hub.idle();
        assertNotNull(hub.event("PopMainNavigatorToRoot"));
        assertTrue(fm.findFragmentById(R.id.contents_container) instanceof ContactUsFragment);

        menu.findViewById(R.id.menu_account).performClick();
        assertEquals("AccountMenu", ((ReadableMap) hub.event("NavigateToDestination")).getString("destination"));

        menu.findViewById(R.id.menu_exit).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeSchedulesTheOverTheAirBundleAndThemeOfTheSettings() throws Exception {
        hub.openHome();
        List<String> urls = new ArrayList<>();
        for (JobInfo job : hub.game.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            urls.add(job.getExtras().getString("URL"));
        }
        assertTrue(urls.containsAll(Arrays.asList(hub.server.url() + "/ota/bundle/index.android.bundle",
                hub.server.url() + "/ota/theme/theme.json")));
    }

    @Test
    public void destinationsFromTheJsSideOpenNativeScreensOrSwitchTabs() throws Exception {
        HomeActivity home = hub.openHome();
        hub.module().gotoDestination("FAQ", null, null);
        hub.idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof FAQFragment);

        hub.module().gotoDestination("Leagues", null, null);
        hub.idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof ReactHomeFragment);
        assertEquals(ReactHomeFragment.Tab.LEAGUES.getTabNumber(), hub.event("switchToTab"));
    }

    @Test
    public void volumeKeySequenceOpensTheDebugMenuWhoseLoggingToggleAndForcedUpdateAct() throws Exception {
        HomeActivity home = hub.openHome();
        int up = KeyEvent.KEYCODE_VOLUME_UP;
        int down = KeyEvent.KEYCODE_VOLUME_DOWN;
        for (int key : new int[]{up, up, down, down, up, down, up, down}) {
            home.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        hub.idle();
        DebugMenuFragment debug = (DebugMenuFragment) home.getSupportFragmentManager().findFragmentByTag("item");
        assertNotNull(debug);

        boolean logging = LanravoPreferences.instance(home).getLoggingStatus();
        debug.getView().findViewById(R.id.debug_menu_toggle_logging).performClick();
        assertFalse(logging == LanravoPreferences.instance(home).getLoggingStatus());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // The JS side takes the debug menu off while the forced update's modal waits its 10 s.
        debug.getView().findViewById(R.id.debug_menu_force_update).performClick();
        hub.module().gotoDestination("Leagues", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("ProgressModalDialog"));
        assertEquals("Download Should Be Finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPushWithAnEmptyRoomNameIsABannerWhileAChatRoomIsOpen() throws Exception {
        HomeActivity home = hub.openHome();
        HomeActivity.setCurrentChatRoomName("lobby");
        PushMessage push = new PushMessage("chat");
        push.deepLinkUrl = "lanravo.gamelinks.7://chat?roomName=";
        PushRoutingService.PUSH_MESSAGE_BUS.post(push);
        hub.idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("InAppNotification"));
    }
}
