/*
 * Builds and posts a reminder notification, when a broadcast arrives, telling the user how many
 * minutes remain to finish a match. It reads the remaining time from stored settings, uses the app
 * icon as the large and small icon, and opens the home screen on tap. The notification goes on the
 * channel id returned by PushJobIntentService.initializeNotificationChannel and is posted under a
 * fixed tag.
 */
package com.lanravo.push.local;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.push.PushJobIntentService;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.AppUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receiver class for reminding user to finish match before the abort timer is up.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    /**
     * Ids start at zero in each process and increase, so reminders posted in one process do not
     * replace each other; their tag keeps them apart from the push notifications' ids.
     */
    private static final AtomicInteger IDS = new AtomicInteger(0);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final LanravoPreferences prefs = LanravoPreferences.instance(context);
        final Map<String, Object> settings = prefs.getSettings();
        // The setting is cast to String; if the key is absent, String.format writes "null" in
        // place of the minutes.
        final String timeRemaining = (String) settings.get("local.notification.abort.time.remaining");
        final String notificationText = String.format("You have %s minutes left to complete your match", timeRemaining);
        final String notificationTitle = context.getApplicationInfo().name;
        final Drawable iconDrawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        final Bitmap icon = AppUtils.getBitmapFromDrawable(iconDrawable);
        final Intent resultIntent = new Intent(context, HomeActivity.class);
        // Every reminder uses request code 7, so they all share one PendingIntent;
        // FLAG_UPDATE_CURRENT changes nothing here because the intent carries no extras.
        final PendingIntent pending = PendingIntent.getActivity(context, 7, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The full sentence is both the title and the big text, so it can be read in full when the
        // notification is expanded.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PushJobIntentService.initializeNotificationChannel(context))
                .setContentTitle(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setLargeIcon(icon)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .setContentIntent(pending);

        final NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
        mgr.notify("LocalNotificationReceiver", IDS.getAndIncrement(), mBuilder.build());
    }
}
