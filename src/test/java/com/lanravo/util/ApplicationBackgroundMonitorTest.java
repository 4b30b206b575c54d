/*
 * Checks that ApplicationBackgroundMonitor treats the app as stopped only once every started
 * activity has stopped, posts the sync notification on the "lanravoNotification" channel then if a
 * title is set, and removes it when an activity comes back. setUp resets shared statics and both
 * notification texts so no earlier test's text leaks in, then registers two monitors the way two
 * SDK activities would. The tests drive activities through their lifecycle with Robolectric
 * controllers and read posted notifications from the shadow notification manager.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.TestStatics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync-matchmaking notification shows while the app is stopped. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationBackgroundMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestStatics.reset();
        ApplicationBackgroundMonitor.setSyncNotificationTitle(null);
        ApplicationBackgroundMonitor.setSyncNotificationBody(null);
        // as each SDK activity does (LanravoInternalActivity): two activities, two monitors
        app.registerActivityLifecycleCallbacks(new ApplicationBackgroundMonitor());
        app.registerActivityLifecycleCallbacks(new ApplicationBackgroundMonitor());
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void syncNotificationShowsWhileStoppedAndGoesOnReturn() {
        ActivityController<Activity> home = Robolectric.buildActivity(Activity.class).setup();
        LanravoApplicationDelegate.initDagger(home.get());
        ApplicationBackgroundMonitor.setSyncNotificationTitle("Finding your opponent");
        ApplicationBackgroundMonitor.setSyncNotificationBody("Come back when the match is ready");

        // Stopping the only started activity puts the app in the background, which posts the
        // notification with the title set above.
        home.pause().stop();
        assertTrue(ApplicationBackgroundMonitor.isActivityStopped());
        Notification shown = notifications.getNotification(ApplicationBackgroundMonitor.SYNC_NOTIFICATION_ID);
        assertEquals("Finding your opponent", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("lanravoNotification", shown.getChannelId());

        // Starting and resuming it again must clear the stopped state and cancel the notification,
        // leaving none.
        home.start().resume();
        assertFalse(ApplicationBackgroundMonitor.isActivityStopped());
        assertEquals(0, notifications.size());
    }

    @Test
    public void oneOfTwoActivitiesStoppingIsNotTheBackgroundAndNoTextPostsNothing() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        LanravoApplicationDelegate.initDagger(first.get());

        first.pause().stop();
        // The second activity is still started, so stopping the first is not the background yet.
        assertFalse(ApplicationBackgroundMonitor.isActivityStopped());
        second.pause().stop();
        assertTrue(ApplicationBackgroundMonitor.isActivityStopped());
        // Both texts were reset to null in setUp, so reaching the background must post nothing.
        assertEquals(0, notifications.size());
    }
}
