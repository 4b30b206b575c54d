package com.lanravo.push;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanravo.Lanravo;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.ContraUtils;
import com.squareup.otto.Bus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service class that handles showing a push notification in the appropriate manner.
 * <p>This service follows these rules:
 * <ul>
 * <li>If no activities are showing, a normal system notification is displayed</li>
 * <li>If the home screen is showing, a toast style notification is displayed</li>
 * <li>If another screen is showing and no match is in progress, the notification is stored and a system
 * notification is displayed</li>
 * <li>If another screen is showing and a match is in progress, the notification is dropped</li>
 * </ul>
 */
public class PushRoutingService extends IntentService {

    /**
     * The Otto message bus to notify with the push message will be sent (if there is an active home activity).
     */
    public static final Bus PUSH_MESSAGE_BUS = new Bus();
    /**
     * The extra that contains the the PushMessage object.
     */
    public static final String EXTRA_PUSH_MSG = "pushMessage";
    /**
     * The global lifecycle monitor for all activities.
     */
    public static final Monitor LIFECYCLE_MONITOR = new Monitor();
    /**
     * Request code for the PendingIntents built here, incremented after each use so every
     * notification keeps its own PendingIntent; reusing a code with FLAG_UPDATE_CURRENT would
     * overwrite the extras of an earlier notification's intent. It starts from the clock, so a
     * restarted process does not reuse the codes of notifications still shown. Not synchronized.
     */
    public static int UNIQUE_REQUEST_CODE = (int) (System.currentTimeMillis() & 0xfffffff);
    /**
     * Notification ids for the pre-O path; each call gets a new id, so notifications stack instead
     * of replacing one another.
     */
    private static final AtomicInteger IDS = new AtomicInteger(0);
    private String CHANNEL_ID = "lanravoNotification";
    private String CHANNEL_NAME = "lanravo notifications";

    private LanravoPreferences mPrefs;
    private NotificationChannel mChannel;

    /**
     * Registers lifecycle callbacks for the calling context.  (The callbacks will handle knowing which activity is
     * active to route the push to the appropriate place.)  NOTE: the callbacks are an ActivityLifecycleCallback.  This
     * means activity info is available, but information like when the app is resumed/paused will not be known.
     *
     * @param ctx The calling application context.
     */
    public static void registerLifeCycleMonitor(final Context ctx) {
        // Unregistering first keeps the single shared monitor from being registered twice when
        // this is called more than once, which would count every resume and pause twice.
        try {
            ((Application) ctx.getApplicationContext()).unregisterActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (final Exception e) {
            ContraUtils.log("PushRoutingService", "e", e, "Failed to unregister lifecycle callbacks!");
        }
        try {
            ((Application) ctx.getApplicationContext()).registerActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (final Exception e) {
            ContraUtils.log("PushRoutingService", "e", e, "Failed to register lifecycle callbacks!");
        }
    }

    /**
     * Default ctor.
     */
    public PushRoutingService() {
        super(PushRoutingService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = LanravoPreferences.instance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents without a PushMessage extra are ignored.
        final PushMessage msg = intent.getParcelableExtra(PushRoutingService.EXTRA_PUSH_MSG);
        if (msg == null) {
            return;
        }
        // If we aren't showing any activity,
        if (LIFECYCLE_MONITOR.getActiveActivityCount() == 0) {
            // show normal notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                systemNotificationWithChannelId(msg);
            } else {
                systemNotification(msg);
            }
        } else {
            // There is an activity on the screen.
            // If it is the home activity,
            if (LIFECYCLE_MONITOR.isHomeActive()) {
                // Show the toast style notification.
                new Handler(Looper.getMainLooper()).post(() -> PUSH_MESSAGE_BUS.post(msg));
            } else if (!Lanravo.isMatchInProgress()) {
                // There isn't a match in progress.
                // Store the message and show a system notification.
                mPrefs.savePushMessage(msg);
                // This path runs on any API level, so the channel id given to the builder is used
                // only where channels exist.
                systemNotificationWithChannelId(msg);
            }
        }
    }

    private void updateHomeScreenBadge(final PushMessage msg) {
        // A negative badge count means the badge is left unchanged.
        if (msg.badgeCount >= 0) {
            ApplicationBadgeManager.setAppBadgeCount(getApplicationContext(), msg.badgeCount);
        }
    }

    /**
     * This method posts a local notification with a channelId for Android O and above
     *
     * @param msg PushMessage object
     */
    private void systemNotificationWithChannelId(final PushMessage msg) {
        final Intent resultIntent = new Intent(this, DeepLinkDispatcherActivity.class);
        // Store a flag representing that the notification is local
        resultIntent.putExtra("LANRAVO_LOCAL_NOTIFICATION", true);

        // Masking keeps the low 28 bits of the clock, so the value stays a non-negative int; e.g.
        // 0x18C5A3F2B17 & 0xFFFFFFF = 0x5A3F2B17. The notification id is one above it, so the
        // foreground id and the posted id differ.
        final int pendingRequestId = (int) (System.currentTimeMillis() & 0xfffffff);
        final int notificationId = pendingRequestId + 1;

        resultIntent.putExtra(EXTRA_PUSH_MSG, msg);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pending = PendingIntent.getActivity(this, UNIQUE_REQUEST_CODE, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        UNIQUE_REQUEST_CODE++;
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pending)
                .setSmallIcon(msg.smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), msg.icon))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND);

        // Messages of 45 or more characters also use the expanded big-text style; the collapsed
        // notification shows the title and plain content text.
        if (msg.message != null && msg.message.length() >= 45) {
            mBuilder.setContentTitle(msg.title).setContentText(msg.message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.message));
        } else {
            mBuilder.setContentTitle(msg.title);
            mBuilder.setContentText(msg.message);
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Need to create this before the notification
        initializeNotificationChannel();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id is allowed, so this can run
            // for every message.
            manager.createNotificationChannel(mChannel);
        }

        final Notification notification = mBuilder.build();
        manager.notify(notificationId, notification);

        // Briefly promote to foreground; the intent service stops itself once its queue is empty
        if (!LIFECYCLE_MONITOR.isHomeActive()) {
            // Starting in the foreground and stopping right away, with removal, only promotes the
            // service briefly; the notification posted above stays because its id differs.
            startForeground(pendingRequestId, notification);
            stopForeground(true);
        }
    }

    private void initializeNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Only create the channel once per service instance
            if (mChannel == null) {
                // High importance lets the notification show as a heads-up, matching PRIORITY_HIGH
                // on the builder.
                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            }
        }
    }

    /**
     * Shows a system notification with the push message.
     *
     * @param msg PushMessage object
     */
    private void systemNotification(final PushMessage msg) {
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(msg.title)
                .setContentText(msg.message)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), msg.icon))
                .setSmallIcon(msg.smallIcon)
                .setAutoCancel(true)
                .setChannelId("lanravoNotification");
        if (msg.message != null && msg.message.length() >= 45) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg.message));
        }

        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Icon: %s", msg.icon));
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Small Icon: %s", msg.smallIcon));
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Title: %s", msg.title));
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Text: %s", msg.message));

        final Context context = getApplicationContext();
        final String launcher = context.getPackageName();
        // Opens the app's launcher activity. The result is used without a null check.
        final Intent resultIntent = getPackageManager().getLaunchIntentForPackage(launcher);
        resultIntent.putExtra(PushRoutingService.EXTRA_PUSH_MSG, msg);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pending = PendingIntent.getActivity(this, UNIQUE_REQUEST_CODE, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        UNIQUE_REQUEST_CODE++;
        mBuilder.setContentIntent(pending);
        final NotificationManagerCompat mgr = NotificationManagerCompat.from(this);
        mgr.notify(IDS.getAndIncrement(), mBuilder.build());
    }

    /**
     * Lifecycle monitor that tracks active activity count and if the home activity is currently active.
     */
    public static class Monitor implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts and the home flag are static, so every Monitor instance shares one state.
         */
        private static final Object LOCK = new Object();
        private static int sActiveCount = 0;
        private static boolean sActiveHome;

        int getActiveActivityCount() {
            synchronized (LOCK) {
                return sActiveCount;
            }
        }

        boolean isHomeActive() {
            // Read without the lock; it holds whatever the last resume wrote.
            return sActiveHome;
        }

        @Override
        public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {}

        @Override
        public void onActivityDestroyed(final Activity activity) {}

        @Override
        public void onActivityPaused(final Activity activity) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Paused: %s", activity.getClass().getSimpleName()));
            synchronized (LOCK) {
                // Clamped at zero so a pause without a matching resume, such as one after
                // registration, cannot push the count negative.
                sActiveCount -= 1;
                if (sActiveCount < 0) {
                    sActiveCount = 0;
                }
            }
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Resumed: %s", activity.getClass().getSimpleName()));
            synchronized (LOCK) {
                // Resume and pause calls pair up, so a nonzero count means some activity is in the
                // foreground.
                sActiveCount += 1;
            }
            // Set on every resume and never cleared on pause, so it reflects the most recently
            // resumed activity.
            sActiveHome = activity instanceof HomeActivity;
        }

        @Override
        public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {}

        @Override
        public void onActivityStarted(final Activity activity) {}

        @Override
        public void onActivityStopped(final Activity activity) {}
    }
}
