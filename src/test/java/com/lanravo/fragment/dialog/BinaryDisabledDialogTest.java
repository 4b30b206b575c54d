/*
 * Tests the dialog for a disabled build: its title, that it cannot be cancelled, and that its
 * positive button opens the store page built from the stored cross-platform game id. A second test
 * drives AppDisabledActivity in BINARY_DISABLED_MODE through pause, resume, recreation and an
 * update click, and expects exactly one fragment each time it looks.
 */
package com.lanravo.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.TestStatics;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.storage.LanravoPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BinaryDisabledDialogTest {

    @Test
    public void updateOpensTheGamesStorePage() {
        // The preferences below are reached through static methods, so shared static state is
        // reset before each test.
        TestStatics.reset();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The preferences are set up with a context before the static setter on the next line is
        // used.
        LanravoPreferences.instance(activity);
        LanravoPreferences.setCrossplatformGameId("4321");

        BinaryDisabledDialog dialog = BinaryDisabledDialog.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "BinaryDisabledFragment");
        // show only commits the fragment transaction; idling the main looper runs it so getDialog
        // returns the built AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals(activity.getString(R.string.skz_binary_disabled_title), shadowOf(alert).getTitle().toString());
        assertFalse(dialog.isCancelable());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The expected address ends with the game id "4321" stored above; a different id changes
        // the last path segment.
        assertEquals("http://games.gameplatform.example/game/4321", opened.getDataString());
    }

    @Test
    public void theDisabledBuildKeepsOneDialogAcrossResumesAndBringsItBackAfterUpdate() {
        TestStatics.reset();
        LanravoPreferences.instance(RuntimeEnvironment.getApplication());
        Intent disabled = new Intent(RuntimeEnvironment.getApplication(), AppDisabledActivity.class)
                .putExtra("AppDisabledMode", "BINARY_DISABLED_MODE");
        ActivityController<AppDisabledActivity> screen = Robolectric.buildActivity(AppDisabledActivity.class, disabled).setup();
        // Pause and resume mimic leaving and returning, and recreate mimics a configuration
        // change; a dialog added again on each resume or restore would make the fragment count
        // below exceed 1.
        screen.pause().resume().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());

        BinaryDisabledDialog dialog = (BinaryDisabledDialog) screen.get().getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }
}
