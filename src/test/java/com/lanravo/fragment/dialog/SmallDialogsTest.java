/*
 * Covers two small fragments. UpdateUsernameDialog checks a typed name: a too-short one is refused
 * with a GeneralAlertDialog and never reaches the callback, while a valid one is trimmed, handed
 * on and closes the dialog. InAppNotification shows a banner from a PushMessage in its arguments,
 * removes itself after DISPLAY_LENGTH, and on a tap relaunches the hosting activity with the push
 * attached. Each test starts from a fresh activity after a static reset.
 */
package com.lanravo.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.TestStatics;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.push.PushMessage;
import com.lanravo.util.LanravoConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmallDialogsTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        TestStatics.reset();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Switching accounts opens the database helper, a singleton that TestStatics leaves in place. */
    @After
    public void tearDown() {
        // The field is private and static, so it is cleared by reflection; the next test then
        // builds its own helper for its own application.
        ReflectionHelpers.setStaticField(com.lanravo.db.LanravoDBHelper.class, "sInstance", null);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateUsernameRefusesAShortNameAndHandsOnAValidOne() {
        List<String> names = new ArrayList<>();
        // The callback collects each submitted name, so an empty list means nothing was handed on.
        UpdateUsernameDialog dialog = UpdateUsernameDialog.newInstance(names::add);
        dialog.show(activity.getSupportFragmentManager(), "username");
        idle();
        View view = dialog.getView();
        EditText field = view.findViewById(R.id.skz_updated_username);

        // A one-letter name is below the minimum length: the dialog stays open and shows an alert
        // instead of calling back.
        field.setText("a");
        view.findViewById(R.id.skz_update_username_submit).performClick();
        idle();
        assertTrue(names.isEmpty());
        // The refusal alert is found under GeneralAlertDialog's own tag, and its message is the
        // too-short string.
        assertEquals(activity.getString(R.string.skz_username_length_too_short),
                shadowOf((AlertDialog) ((GeneralAlertDialog) activity.getSupportFragmentManager()
                        .findFragmentByTag("GeneralAlertDialog")).getDialog()).getMessage().toString());

        // Surrounding spaces are stripped before the callback, so " NewName " arrives as
        // "NewName".
        field.setText(" NewName ");
        view.findViewById(R.id.skz_update_username_submit).performClick();
        idle();
        assertEquals("NewName", names.get(0));
        // A valid submit dismisses the dialog, so its tag no longer finds a fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("username"));
    }

    @Test
    public void bannerShowsThePushLeavesByItselfAndATapHandsThePushBack() {
        PushMessage push = new PushMessage("showStore");
        push.title = "New offer";
        push.message = "Open the store";
        InAppNotification banner = new InAppNotification();
        banner.setArguments(new Bundle());
        // The banner reads its push from the arguments under "push_message", so it must be put
        // there before show.
        banner.getArguments().putParcelable("push_message", push);
        banner.show(activity.getSupportFragmentManager(), "banner");
        idle();
        assertEquals("New offer", ((TextView) banner.getView().findViewById(R.id.skz_notification_title)).getText().toString());

        // Advancing the paused clock by exactly DISPLAY_LENGTH lets the banner's delayed dismissal
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InAppNotification.DISPLAY_LENGTH));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("banner"));

        InAppNotification second = new InAppNotification();
        // The second banner reuses the first one's argument bundle, so it carries the same push.
        second.setArguments(banner.getArguments());
        second.show(activity.getSupportFragmentManager(), "banner");
        idle();
        // A tap anywhere on the banner's root view counts.
        second.getView().performClick();
        Intent again = shadowOf(activity).getNextStartedActivity();
        // The relaunch targets the hosting activity's own class and carries the push under
        // "pushMessage" plus the LANRAVO_LOCAL_NOTIFICATION flag set to true.
        assertEquals(activity.getClass().getName(), again.getComponent().getClassName());
        assertEquals("Open the store", ((PushMessage) again.getParcelableExtra("pushMessage")).message);
        assertTrue(again.getBooleanExtra("LANRAVO_LOCAL_NOTIFICATION", false));
    }
}
