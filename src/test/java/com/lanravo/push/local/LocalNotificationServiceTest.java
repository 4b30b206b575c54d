package com.lanravo.push.local;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28: the unfinished-match reminder is an alarm to LocalNotificationReceiver, request code 7. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest {
    private static final String RECEIVER = "com.lanravo.push.local.LocalNotificationReceiver";

    @Test
    public void reminderIsScheduledAndTheCancellerFindsIt() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        new LocalNotificationService(app).scheduleUnfinishedGameNotification(600);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 600_000L, alarm.getTriggerAtMs());
        ShadowPendingIntent pending = shadowOf(alarm.operation);
        assertTrue(pending.isBroadcast());
        assertEquals(7, pending.getRequestCode());
        assertEquals(RECEIVER, pending.getSavedIntent().getComponent().getClassName());

        // LanravoControlCenter.cancelUnfinishedGameNotification's PendingIntent
        Intent intent = new Intent().setClassName(app, RECEIVER);
        alarms.cancel(PendingIntent.getBroadcast(app, 7, intent, 0));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
