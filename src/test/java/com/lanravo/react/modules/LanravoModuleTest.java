/*
 * Drives LanravoModule from the home screen that BridgeTestBase starts. Each test calls bridge
 * methods as the JS UI would, then runs the main looper with idle() so posted UI work happens. It
 * then checks the activity's orientation, views or fragments, or the events caught from
 * DeviceEventManagerModule. The helpers build bridge maps (point), record Promise outcomes
 * (promise) and apply a screen turn (rotate).
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.react.views.SpotlightMaskedViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The bridge methods the JS UI calls on the home screen, and the events it is sent. */
@RunWith(RobolectricTestRunner.class)
public class LanravoModuleTest extends BridgeTestBase {

    @Test
    public void theJsUiGetsTheEnvironmentAndTheDeviceInfoAsMaps() {
        // SERVER_URL must match the server from setup, and App must carry the game id "7" from the
        // manifest metadata set there, with IsLandscape false for a portrait home.
        Map<String, Object> constants = module.getConstants();
        assertEquals(ApiTestSupport.serverUrl(server), constants.get("SERVER_URL"));
        Map<?, ?> app = (Map<?, ?>) constants.get("App");
        assertEquals("7", app.get("GameId"));
        assertEquals(false, app.get("IsLandscape"));
        assertEquals("United States", ((ReadableMap) constants.get("SKZCountryList")).getMap("countries").getString("US"));
        assertEquals("ContactUs", ((Map<?, ?>) constants.get("Destinations")).get("ContactUs"));

        // Installing a package under a root manager's name is enough for fetchDynamicDeviceInfo to
        // report rooted true. The callback has run by the time the call returns, since the result
        // is read without waiting.
        PackageInfo superuser = new PackageInfo();
        superuser.packageName = "eu.chainfire.supersu";
        shadowOf(home.getPackageManager()).installPackage(superuser);
        AtomicReference<Object[]> device = new AtomicReference<>();
        module.fetchDynamicDeviceInfo(device::set);
        ReadableMap info = (ReadableMap) device.get()[0];
        assertEquals("device-1", info.getString("id"));
        // A root manager counts as root here as it does for the launch's block.
        assertEquals(true, info.getBoolean("rooted"));
    }

    @Test
    public void gamePresentationTurnsHomeToLandscapeAndBack() {
        // The game's orientation is landscape, so entering game presentation must ask for sensor
        // landscape.
        Lanravo.setCrossplatformGameOrientation(home, "landscape");
        AtomicReference<Object> resolved = new AtomicReference<>();
        AtomicReference<Object> current = new AtomicReference<>();

        module.enterGamePresentationOrientation(promise(resolved));
        idle();
        // The promise is read only after rotate applies the new configuration, so its "landscape"
        // answer follows the turn.
        rotate("land");
        module.currentPresentationOrientation(args -> current.set(args[0]));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, home.getRequestedOrientation());
        assertEquals("LANDSCAPE", current.get());
        assertEquals("landscape", resolved.get());
        // Asked again while home is already landscape: no turn, the next layout answers
        resolved.set(null);
        module.enterGamePresentationOrientation(promise(resolved));
        idle();
        assertEquals("landscape", resolved.get());

        // Exit asks for SCREEN_ORIENTATION_PORTRAIT, and the promise answers "portrait" once
        // rotate brings the configuration back.
        module.exitGamePresentationOrientation(promise(resolved));
        idle();
        rotate("port");
        module.currentPresentationOrientation(args -> current.set(args[0]));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
        assertEquals("PORTRAIT", current.get());
        assertEquals("portrait", resolved.get());
    }

    @Test
    public void eventsForAJsUiThatIsGoneAreDropped() {
        // Destroying the ReactInstanceManager leaves no live JS side. The three static senders
        // that follow must neither throw nor deliver anything to the listener.
        LanravoApplicationDelegate.getReactController().getReactInstanceManager().destroy();

        LanravoModule.switchToTab("2");
        LanravoModule.pushTicketzOTA();
        LanravoModule.pushPlayerProfileOTA();

        assertTrue(events.isEmpty());
    }

    @Test
    public void theSideMenuSwipeIsLockedWhileTheJsUiAsks() {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // false locks the END drawer closed and true unlocks it. idle() runs the posted change
        // before the lock mode is read.
        module.setSideMenuPanEnabled(false);
        idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.END));
        module.setSideMenuPanEnabled(true);
        idle();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.END));
    }

    @Test
    public void theTutorialMaskLetsTouchesThroughItsSpotlightOnly() {
        // The fragment in contents_container has a ReactRootView as its view. The mask is added
        // there with id 5, so the module can find it by the tag it is given.
        ReactRootView root = (ReactRootView) home.getSupportFragmentManager().findFragmentById(R.id.contents_container).getView();
        // The mask the JS side draws over home, under tag 5.
        View mask = new SpotlightMaskedViewManager.SpotlightMaskedView(home);
        mask.setId(5);
        root.addView(mask);
        WritableMap frame = point("x", 0, "y", 0);
        frame.putDouble("width", 10);
        frame.putDouble("height", 10);
        List<Object> answers = new ArrayList<>();

        // The spotlight is a 10x10 frame at the origin, and the callback answers true. A touch at
        // (1,1), inside the spotlight, is not consumed and passes through. A touch at (500,500),
        // outside it, is consumed by the mask.
        module.onSpotlightMaskTouch(5, frame, true, args -> answers.add(args[0]));
        idle();
        assertEquals(Arrays.<Object>asList(true), answers);
        assertFalse(mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0)));
    }

    @Test
    public void contactUsAndTheFaqOpenOverTheHome() {
        // Both fragments are found by their tags. A back-stack count of 2 shows the FAQ was added
        // over ContactUs rather than replacing it.
        module.gotoDestination("ContactUs", null, null);
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("ContactUsFragment") instanceof ContactUsFragment);

        module.showFAQWithPageTitle("Rules");
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("FAQFragment") instanceof FAQFragment);
        assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aLinkParkedBeforeHomeMountedOpensItsTabOnceTheJsUiMountsIt() {
        // The link's scheme carries game id 7. Processed before home is marked mounted, the link
        // sends no events to the JS side.
        LanravoApplicationDelegate.getDeepLinkUtil().processDeepLinkIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("lanravo.gamelinks.7://gamelinks.example/?link=showLeaderboards")));
        idle();
        assertTrue(events.isEmpty());

        // Once mounted, the parked link is replayed in order: modals closed, home popped to, the
        // main navigator popped to its root, and then tab 1 chosen for showLeaderboards.
        module.setHomeScreenMounted(true);
        module.processDeepLinkIntent();
        idle();
        assertEquals(Arrays.asList("closeOpenModals=null", "popToHome=null", "PopMainNavigatorToRoot=null",
                "switchToTab=1"), events);
    }

    @Test
    public void anInterstitialWithoutFillAnswersNotClicked() {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // With no ad filled in the test, the callback answers a single false, meaning not clicked.
        module.showInterstitialForAdUnit("match-interstitial-portrait", answer::set);
        idle();
        assertEquals(Arrays.asList(false), Arrays.asList(answer.get()));
    }

    @Test
    public void theCoinShowerFlightsCoinsOverTheHome() throws Exception {
        // The hierarchy listener records every view added to or removed from frame_parent_layout,
        // so the coins are counted without knowing their ids.
        FrameLayout frame = home.findViewById(R.id.frame_parent_layout);
        List<View> coins = new CopyOnWriteArrayList<>();
        List<View> landed = new CopyOnWriteArrayList<>();
        frame.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                coins.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                landed.add(child);
            }
        });
        WritableMap params = Arguments.createMap();
        params.putMap("endSize", point("width", 40, "height", 40));
        params.putMap("startPoint", point("x", 10, "y", 400));
        params.putMap("endPoint", point("x", 200, "y", 20));
        // coinCount 3 must give exactly three views added to the frame. The sizes and points are
        // doubles, built with point.
        params.putInt("coinCount", 3);

        module.showCoinShower(params);
        // Picasso delivers its decoded image after its batching delay; the coins fly, then go.
        ApiTestSupport.await(() -> {
            // The looper advances in 20 ms steps inside the poll, so Picasso's delayed delivery
            // and the posted view additions both move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return coins.size() == 3;
        });
        assertTrue(coins.get(0) instanceof ImageView);
        // Five seconds of looper time lets the flights end. The set comparison shows every coin
        // that was added was also removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(new HashSet<>(coins), new HashSet<>(landed));
    }

    /** The system turns the screen as home requested (home handles the change itself). */
    private void rotate(String orientation) {
        // The "+" prefix adds the land or port qualifier to the current configuration.
        // configurationChange then delivers it to the same activity.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        homeController.configurationChange();
        idle();
    }

    /**
     * Builds a bridge map with two double entries under the given keys. It is used for points,
     * sizes and the spotlight frame.
     */
    private static WritableMap point(String a, double x, String b, double y) {
        WritableMap map = Arguments.createMap();
        map.putDouble(a, x);
        map.putDouble(b, y);
        return map;
    }

    /**
     * Records resolve's value, or reject's code, in the same reference, so a rejection shows up in
     * the assert as its code instead of an orientation.
     */
    private static Promise promise(AtomicReference<Object> resolved) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                resolved.set(value);
            }

            @Override
            public void reject(String code, String message) {
                resolved.set(code);
            }
        };
    }
}
