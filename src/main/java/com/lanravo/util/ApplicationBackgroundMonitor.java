package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.push.PushJobIntentService;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tells whether the app's activities are all stopped (the app is in the background), and while
 * they are, shows the notification that sync matchmaking is still running; the React UI sets its
 * title and body (null, null when matchmaking ends). Each SDK activity registers a monitor for its
 * lifetime; the state is shared, so several registered monitors count each activity once.
 */
public class ApplicationBackgroundMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Used as both the notification id and the PendingIntent request code, so each new
     * notification replaces the last.
     */
    static final int SYNC_NOTIFICATION_ID = 0x5c;

    /**
     * Static, so every registered monitor shares one count, and a set adds each activity once.
     * Weak keys let a destroyed activity be collected instead of pinning the app in the
     * foreground.
     */
    private static final Set<Activity> sStarted =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>()));
    /**
     * Starts false: until an activity has stopped, the app counts as foreground.
     */
    private static volatile boolean sActivityStopped;
    private static volatile String sSyncNotificationTitle;
    private static volatile String sSyncNotificationBody;

    public static void setSyncNotificationTitle(String title) {
        sSyncNotificationTitle = title;
    }

    public static void setSyncNotificationBody(String body) {
        sSyncNotificationBody = body;
    }

    /** True once the last started activity has stopped, until one starts again. */
    public static boolean isActivityStopped() {
        return sActivityStopped;
    }

    /**
     * Shows the sync-matchmaking notification with the title and body set; with neither set,
     * removes it. Tapping it brings the app back to the front.
     */
    public static void sendLocalNotification() {
        Context context = LanravoApplicationDelegate.getContext();
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read once into locals, since the fields may change between the null check and the build.
        String title = sSyncNotificationTitle;
        String body = sSyncNotificationBody;
        // Only both null removes it; either one set still shows the notification.
        if (title == null && body == null) {
            manager.cancel(SYNC_NOTIFICATION_ID);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PushJobIntentService.initializeNotificationChannel(context))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Null when the package has no launcher activity; the notification then shows without a
        // tap action.
        if (launch != null) {
            // NEW_TASK is needed to start an activity from a context outside an activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_UPDATE_CURRENT reuses the pending intent for this request code and updates its
            // intent.
            builder.setContentIntent(PendingIntent.getActivity(context, SYNC_NOTIFICATION_ID, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(SYNC_NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sStarted.add(activity);
        // Only the first start after going to the background cancels; starts that hand over
        // between activities do nothing.
        if (sActivityStopped) {
            sActivityStopped = false;
            ContraUtils.log("ApplicationBackgroundMonitor", "d", "App came to the foreground");
            // Back in the app: the matchmaking screen shows, so the notification is no longer needed.
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(SYNC_NOTIFICATION_ID);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        sStarted.remove(activity);
        // A configuration change stops and restarts the same activity; skipping it keeps a
        // rotation from posting the notification.
        if (sStarted.isEmpty() && !sActivityStopped && !activity.isChangingConfigurations()) {
            sActivityStopped = true;
            ContraUtils.log("ApplicationBackgroundMonitor", "d", "App went to the background");
            sendLocalNotification();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
