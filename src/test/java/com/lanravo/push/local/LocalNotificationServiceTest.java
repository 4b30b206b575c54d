/*
 * Uses the helpers BridgeTestBase provides (home, module, call, toMap, idle) to start a match
 * through the module, set the unfinished-game reminder for 600 seconds, and inspect the alarm it
 * schedules. The game activity the match launched then reports a score, and the test polls until
 * no alarm is left.
 */
package com.lanravo.push.local;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.react.modules.BridgeTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reminder the JS UI sets while a match is played is an alarm to LocalNotificationReceiver
 * (request code 7); the game's score report takes it back.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest extends BridgeTestBase {

    @Test
    public void theJsUisReminderIsCancelledWhenTheGameReportsItsScore() throws Exception {
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // Creates a match on the test server; the returned JSON's "id" is later passed to
        // reportScore.
        JsonObject match = call("POST", "/v1/tournaments/101/matches", "{}");
        module.startMatch(toMap(match));
        // A one-slot array lets the lambda below store the launched intent it finds.
        Intent[] play = new Intent[1];
        // startMatch launches the game asynchronously, so the test polls until the start is
        // recorded.
        ApiTestSupport.await(() -> (play[0] = shadowOf(home).getNextStartedActivity()) != null);
        // The delay is in seconds: 600 seconds becomes a trigger 600,000 ms later on the
        // elapsed-realtime clock.
        module.scheduleUnfinishedGameNotification(600);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Exact equality holds because the test clock does not move between scheduling and this
        // check.
        assertEquals(SystemClock.elapsedRealtime() + 600_000L, alarm.getTriggerAtMs());
        ShadowPendingIntent pending = shadowOf(alarm.operation);
        assertTrue(pending.isBroadcast());
        assertEquals(7, pending.getRequestCode());
        assertEquals(LocalNotificationReceiver.class.getName(), pending.getSavedIntent().getComponent().getClassName());

        // The game activity is built from the intent startMatch launched, so reportScore runs with
        // that launch's data.
        Game game = Robolectric.buildActivity(Game.class, play[0]).setup().get();
        Lanravo.reportScore(game, new BigDecimal("42"), match.get("id").getAsString());
        // The alarm is cancelled asynchronously; idling on each poll lets the main-looper work run
        // until the list is empty.
        ApiTestSupport.await(() -> {
            idle();
            return shadowOf(alarms).getScheduledAlarms().isEmpty();
        });
    }
}
