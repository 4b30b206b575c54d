/*
 * Checks that LocalNotificationReceiver, on the alarm's broadcast, posts exactly one notification
 * whose title gives the minutes from the "local.notification.abort.time.remaining" setting and
 * whose tap intent targets HomeActivity.
 */
package com.lanravo.push.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.lanravo.TestStatics;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.model.SettingCell;
import com.lanravo.storage.LanravoPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The alarm's broadcast shows the "finish your match" notification, which opens home. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {

    @Test
    public void reminderShowsTheMinutesLeftAndOpensHome() {
        TestStatics.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The setting's value "10" is expected back in the title as "10 minutes"; lenient Gson
        // reads the single-quoted array into SettingCell objects.
        LanravoPreferences.instance(app).updateSettings(new Gson().fromJson(
                "[{key:'local.notification.abort.time.remaining',value:'10'}]", SettingCell[].class));

        // onReceive is called directly with an explicit intent to the receiver, the same kind of
        // broadcast the alarm sends.
        new LocalNotificationReceiver().onReceive(app, new Intent(app, LocalNotificationReceiver.class));

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification, so no duplicate is posted for a single broadcast.
        assertEquals(1, shown.size());
        assertEquals("You have 10 minutes left to complete your match",
                shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is read without firing it and must target HomeActivity.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
