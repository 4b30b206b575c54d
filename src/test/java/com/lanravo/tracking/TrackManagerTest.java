/*
 * Checks that TrackManager starts the Kochava tracker only when the stored game environment is
 * Production, and that an identity link is counted as skipped while the tracker is off but sent to
 * it once it runs. setUp resets shared statics through reflection (TrackManager's init flag and
 * link counters, the Tracker's configuration and identity links), so each test starts from an
 * uninitialised tracker whatever ran before.
 */
package com.lanravo.tracking;

import android.app.Application;

import com.kochava.base.Tracker;
import com.lanravo.TestStatics;
import com.lanravo.storage.LanravoPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The attribution tracker starts only in production and links the player there. */
@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

    @Before
    public void setUp() throws Exception {
        TestStatics.reset();
        set(TrackManager.class, "isInited", false);
        set(TrackManager.class, "identityLinksSkipped", 0);
        set(TrackManager.class, "identityLinksMade", 0);
        set(Tracker.class, "sConfiguration", null);
        // Earlier identity links are cleared so the final lookup sees only the link this test
        // sends.
        Field links = Tracker.class.getDeclaredField("sIdentityLinks");
        links.setAccessible(true);
        ((java.util.Map<?, ?>) links.get(null)).clear();
    }

    @Test
    public void trackerStartsOnlyInProduction() {
        Application app = RuntimeEnvironment.getApplication();
        LanravoPreferences.instance(app);
        // This game id is expected back as the partnerId custom value of the tracker
        // configuration.
        LanravoPreferences.setCrossplatformGameId("42");

        // No environment is set yet, so init leaves the tracker unconfigured and the link counts
        // as one skipped.
        TrackManager.initTracker(app);           // sandbox
        TrackManager.sendIdentityLinkEvent("u1");
        assertNull(Tracker.getConfiguration());
        assertEquals(Integer.valueOf(1), TrackManager.getSkippedLinks());

        // After switching to Production, initialising again must configure the tracker and send
        // the link.
        LanravoPreferences.setCrossplatformGameEnvironment("Production");
        TrackManager.initTracker(app);
        TrackManager.sendIdentityLinkEvent("u1");
        assertTrue(TrackManager.getIsKochavaInitialized());
        assertEquals("lanravo", Tracker.getConfiguration().getPartnerName());
        assertEquals("42", Tracker.getConfiguration().getCustom().get("partnerId"));
        assertEquals("u1", Tracker.getIdentityLinks().get("lanravo_userId"));
    }

    /**
     * Sets a static field by name, so null is the target; getDeclaredField finds only fields
     * declared on cls itself, not inherited ones.
     */
    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
