package com.lanravo.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressModalDialogTest {

    private static int modals(FragmentManager fm) {
        int n = 0;
        for (Fragment f : fm.getFragments()) {
            if (f instanceof ProgressModalDialog) n++;
        }
        return n;
    }

    @Test
    public void oneModalPerManagerAndShowRightAfterDismissStillShows() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();

        ProgressModalDialog.show(fm);
        ProgressModalDialog.show("Loading...", fm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, modals(fm));
        assertTrue(((ProgressModalDialog) fm.findFragmentByTag("ProgressModalDialog")).getDialog().isShowing());

        // The removal is still pending when the next show comes.
        ProgressModalDialog.dismiss(fm);
        ProgressModalDialog.show(fm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, modals(fm));

        ProgressModalDialog.dismiss(fm);
        ProgressModalDialog.dismiss(null);
        ProgressModalDialog.show(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, modals(fm));
    }

    @Test
    public void loadingIndicatorShowsAndHides() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LoadingIndicatorDialog dialog = new LoadingIndicatorDialog(activity);
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.hide();
        assertTrue(!dialog.isShowing());
    }
}
