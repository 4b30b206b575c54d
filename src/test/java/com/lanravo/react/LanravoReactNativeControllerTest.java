/*
 * Runs the React controller against a local GameServer stub. The first start uses the built-in RAW
 * theme; an OTA update then runs two started services whose outcomes, read from recorded analytics
 * events, are one CLIENT_FAILED_UPDATE and one DOWNLOAD_SUCCESS. A static reset and a fresh Dagger
 * graph stand for the next launch, which is expected to take the JS bundle from assets and the
 * theme from OTA, with the downloaded colours and gradient reaching ReactStyleManagerModule and
 * ThemeStyleManager, and to keep that theme through releaseStaleAssets.
 */
package com.lanravo.react;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.TestStatics;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.model.SettingCell;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.stub.server.GameServer;
import com.lanravo.tracking.CognitoTrackManagerImpl;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The React controller: OTA choice of bundle and theme, the React start, events to the JS side. */
@RunWith(RobolectricTestRunner.class)
public class LanravoReactNativeControllerTest {
    /**
     * Set only by the test, so tearDown checks for null before stopping it.
     */
    private GameServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aDownloadedThemeIsUsedAtTheNextStartAndAnUnsignedBundleIsRefused() throws Exception {
        // Port 0 lets the server take any free port; url() gives the address the API client uses.
        server = GameServer.start(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiTestSupport.setUp(activity, server.url());
        ApiTestSupport.Result<SettingCell[]> settings = new ApiTestSupport.Result<>();
        // Settings fetched from the stub are stored so the controller reads the server's values.
        LanravoApplicationDelegate.getApiClient().api().getSettings(settings);
        LanravoPreferences.instance().updateSettings(settings.get());
        // The 5000-character "notes" field makes the served theme file more than 5000 bytes long.
        char[] padding = new char[5000];
        Arrays.fill(padding, 'x');
        server.putOtaFile("theme/theme.json", "{\"colors\":{\"viewPrimaryColor\":\"#123456\"},"
                + "\"gradients\":{\"backgroundViewGradient\":[\"#000001\",\"#000002\"]},\"notes\":\"" + new String(padding) + "\"}");

        LanravoReactNativeController controller = LanravoApplicationDelegate.getReactController();
        // The first call makes the controller choose its sources: before any download the theme is
        // RAW and the primary colour is the built-in "#1E2A4A".
        controller.getReactInstanceManager();
        assertEquals(LanravoReactNativeControllerImpl.Source.RAW, controller.getThemeSource());
        assertEquals(Color.parseColor("#1E2A4A"), ReactStyleManagerModule.getColorForConstant("viewPrimaryColor"));

        // The update starts services rather than working inline; the loop builds each started
        // service by its class name and gives it its intent with start ids 1 and 2.
        controller.updateOTAPackage(true);
        for (int i = 1; i <= 2; i++) {
            Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
            // asSubclass turns the loaded class into a Service type so buildService accepts
            // whichever service was started.
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, i);
        }
        // Waits until both updates have recorded an UPDATE_ event.
        ApiTestSupport.await(() -> results().size() == 2);
        assertTrue(results().containsAll(Arrays.asList("CLIENT_FAILED_UPDATE", "DOWNLOAD_SUCCESS")));

        // The next start (a new process graph) picks the downloaded theme, and the built-in bundle.
        TestStatics.reset();
        // Rebuilding the Dagger graph gives a new controller, so it must be fetched again instead
        // of reusing the old reference.
        LanravoApplicationDelegate.initDagger(activity);
        controller = LanravoApplicationDelegate.getReactController();
        // The JS bundle still comes from the app's assets after the failed update.
        assertEquals("assets://index_android_bundle", controller.getReactInstanceManager().getJSBundleFile());
        assertEquals(LanravoReactNativeControllerImpl.Source.ASSETS, controller.getJsBundleSource());
        assertEquals(LanravoReactNativeControllerImpl.Source.OTA, controller.getThemeSource());
        // The downloaded primary colour "#123456" replaces the built-in one in both style
        // managers.
        assertEquals(Color.parseColor("#123456"), ReactStyleManagerModule.getColorForConstant("viewPrimaryColor"));
        assertEquals(Color.parseColor("#123456"), ThemeStyleManager.getViewPrimaryColor());
        assertArrayEquals(new int[]{Color.parseColor("#000001"), Color.parseColor("#000002")},
                ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient"));

        // Files of this SDK version survive the launch clean-up.
        controller.releaseStaleAssets();
        // releaseStaleAssets keeps the downloaded theme, so the source stays OTA.
        assertEquals(LanravoReactNativeControllerImpl.Source.OTA, controller.getThemeSource());
    }

    /** The results of the OTA updates, as tracked to analytics. */
    private static List<String> results() {
        // The analytics manager is a private field of the tracker, read by reflection.
        MobileAnalyticsManager manager;
        try {
            Field field = CognitoTrackManagerImpl.class.getDeclaredField("mMobileAnalyticsManager");
            field.setAccessible(true);
            manager = (MobileAnalyticsManager) field.get(LanravoApplicationDelegate.getCognitoTrackManager());
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError so the test fails without every
            // caller declaring checked exceptions.
            throw new AssertionError(e);
        }
        List<String> results = new ArrayList<>();
        // Keeps the "result" attribute of each event whose type starts with "UPDATE_", in
        // recording order; other events are ignored.
        for (AnalyticsEvent event : manager.getEventClient().getRecordedEvents()) {
            if (event.getEventType().startsWith("UPDATE_")) {
                results.add(event.getAttribute("result"));
            }
        }
        return results;
    }
}
