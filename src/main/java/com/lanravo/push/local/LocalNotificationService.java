package com.lanravo.push.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanravo.util.ContraUtils;

/**
 * Schedules the reminder to finish a match before its abort timer runs out: an alarm that
 * broadcasts to {@link LocalNotificationReceiver}, which shows the notification. Returning to the
 * SDK cancels it (LanravoControlCenter), with the same request code and intent.
 */
public class LocalNotificationService {
    /** Request code of the reminder's PendingIntent, shared with the canceller. */
    public static final int UNFINISHED_GAME_REQUEST_CODE = 7;
    private static final String RECEIVER = "com.lanravo.push.local.LocalNotificationReceiver";

    private final Context mContext;

    public LocalNotificationService(Context context) {
        // The application context, so the service does not hold an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Sets the reminder to go off after {@code delay} seconds, replacing one set before.
     */
    public void scheduleUnfinishedGameNotification(int delay) {
        // The receiver is named by its class name; the intent equals the canceller's
        // new Intent(context, LocalNotificationReceiver.class).
        Intent intent = new Intent().setClassName(mContext, RECEIVER);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent that matches this code and intent. The new
        // alarm therefore replaces the old one rather than adding a second.
        PendingIntent pending = PendingIntent.getBroadcast(mContext, UNFINISHED_GAME_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Elapsed real time ignores wall-clock changes, and WAKEUP fires even while the device
        // sleeps. The 1000L keeps the product a long: a delay of 90 gives 90000 ms.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay * 1000L, pending);
        ContraUtils.log("LocalNotificationService", "d",
                String.format("Unfinished game reminder in %d seconds", delay));
    }
}
