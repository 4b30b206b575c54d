/*
 * Drives Firebase messages into PushListenerService and follows each to what the user gets. A push
 * with sender "lanravo" becomes a notification: with no app screen in front the listener starts
 * PushRoutingService, whose notification opens DeepLinkDispatcherActivity, and while HomeActivity
 * is resumed it schedules a job for PushJobIntentService, whose notification opens HomeActivity.
 * Any other sender is rebroadcast within the app package and nothing is shown. The tests run those
 * services by hand with the intent or work they would get, and set which screen is in front
 * through PushRoutingService.LIFECYCLE_MONITOR, static state that tearDown puts back.
 */
package com.lanravo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.lanravo.TestStatics;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** Firebase messages through PushListenerService: Lanravo pushes shown, the host's passed on. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The deep link carried by every built push; each tap check expects it unchanged in the
     * PushMessage.
     */
    private static final String LINK = "lanravo.gamelinks.7://tournament?id=3";
    private Application app;
    private PushListenerService listener;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestStatics.reset();
        app = RuntimeEnvironment.getApplication();
        LanravoPreferences.instance(app);
        // Matches the "gameId" put in every built push below.
        LanravoPreferences.setCrossplatformGameId("7");
        // A signed-in user "u1"; Gson's default lenient parsing accepts the unquoted key and
        // single quotes.
        LanravoUserPreferences.instance(app).updateUser(new Gson().fromJson("{id:'u1'}", User.class));
        // Only created, not started: tests call onMessageReceived on it directly.
        listener = Robolectric.buildService(PushListenerService.class).create().get();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Home leaves the screen
        android.app.Activity other = Robolectric.buildActivity(android.app.Activity.class).get();
        // LIFECYCLE_MONITOR is static, so without this the next test could start with HomeActivity
        // still counted as in front and take the job path instead of the routing service.
        PushRoutingService.LIFECYCLE_MONITOR.onActivityResumed(other);
        PushRoutingService.LIFECYCLE_MONITOR.onActivityPaused(other);
        PushRoutingService.LIFECYCLE_MONITOR.onActivityPaused(other);
    }

    private static RemoteMessage push(String sender) {
        return push(sender, "Your match is ready");
    }

    /**
     * A null message leaves the "message" key out entirely, which is how the title-only push is
     * built.
     */
    private static RemoteMessage push(String sender, String message) {
        RemoteMessage.Builder push = new RemoteMessage.Builder("1234@fcm.googleapis.com").addData("sender", sender)
                .addData("gameId", "7").addData("title", "Your turn").addData("deepLinkUrl", LINK);
        // Both branches continue from the same builder that already holds sender, gameId, title
        // and deepLinkUrl.
        return (message == null ? push : push.addData("message", message)).build();
    }

    @Test
    public void lanravoPushBecomesANotificationThatOpensItsLink() throws Exception {
        listener.onMessageReceived(push("lanravo"));
        // Android starts the routing service in the foreground (no screen of the app is showing)
        Intent routing = shadowOf(app).getNextStartedService();
        assertEquals(PushRoutingService.class.getName(), routing.getComponent().getClassName());
        // create() does not deliver the intent, so onHandleIntent is called with it directly on
        // this thread.
        Robolectric.buildService(PushRoutingService.class, routing).create().get().onHandleIntent(routing);

        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Your turn", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your match is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        // Firing the PendingIntent makes the shadow app record the activity it starts.
        shown.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkDispatcherActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(LINK, ((PushMessage) tapped.getParcelableExtra("pushMessage")).deepLinkUrl);
    }

    @Test
    public void pushWhileHomeShowsIsANotificationToHome() throws Exception {
        // With HomeActivity counted as resumed, the listener is expected to take the job path
        // instead of starting a service.
        PushRoutingService.LIFECYCLE_MONITOR.onActivityResumed(Robolectric.buildActivity(HomeActivity.class).get());
        listener.onMessageReceived(push("lanravo"));
        // API 26+: work for PushJobIntentService, which JobScheduler runs
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(PushJobIntentService.JOB_ID));
        // The job itself is not run; the test builds the work intent from the same data, with the
        // parsed PushMessage under "pushMessage".
        Intent work = new Intent().putExtra("pushMessage", PushMessage.parsePush(app, push("lanravo").getData()));
        Robolectric.buildService(PushJobIntentService.class).create().get().onHandleWork(work);

        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Your turn", shown.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads the intent inside the PendingIntent without sending it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(LINK, ((PushMessage) tap.getParcelableExtra("pushMessage")).deepLinkUrl);
    }

    @Test
    public void hostsOwnPushIsPassedOnAsABroadcast() {
        listener.onMessageReceived(push("host-server"));

        // A host push yields exactly one broadcast, limited to this app's package, with the push
        // fields as string extras such as "title".
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.lanravo.sdk.PUSH_MESSAGE", sent.get(0).getAction());
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
        assertEquals("Your turn", sent.get(0).getStringExtra("title"));
        // No notification and no routing service for a host push.
        assertEquals(0, notifications.size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aLongMessageAndATitleAloneAreShownUnderTheirTitle() throws Exception {
        // A message long enough to check that EXTRA_TEXT keeps it whole.
        String text = "Your match is ready: come back and finish it before the time runs out";
        listener.onMessageReceived(push("lanravo", text));
        Intent routing = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PushRoutingService.class, routing).create().get().onHandleIntent(routing);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Your turn", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, shown.extras.getString(Notification.EXTRA_TEXT));

        // Clears the first notification so get(0) below is the one from the home path.
        app.getSystemService(NotificationManager.class).cancelAll();
        PushRoutingService.LIFECYCLE_MONITOR.onActivityResumed(Robolectric.buildActivity(HomeActivity.class).get());
        // Title-only push: no "message" key; the title is still expected as the notification
        // title.
        Intent work = new Intent().putExtra("pushMessage", PushMessage.parsePush(app, push("lanravo", null).getData()));
        Robolectric.buildService(PushJobIntentService.class).create().get().onHandleWork(work);
        assertEquals("Your turn", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theRoutingServiceStaysUpForThePushesStillQueued() {
        // Two pushes queue two starts of the routing service, and only the first is handled below.
        listener.onMessageReceived(push("lanravo"));
        listener.onMessageReceived(push("lanravo"));
        Intent first = shadowOf(app).getNextStartedService();
        PushRoutingService service = Robolectric.buildService(PushRoutingService.class, first).create().get();

        service.onHandleIntent(first);

        assertEquals(1, notifications.size());
        // After one of two queued pushes is handled, one notification exists and the service has
        // not stopped itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
