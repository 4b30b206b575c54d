/*
 * Checks that ZGiftAnimationDialog, shown for a source fragment and a gift view, adds the gift to
 * the stored balance shown in the home footer, calls the source's listener once when it ends, and
 * removes itself. The activity is given the activity_home layout so the footer text view and
 * frame_parent_layout exist for the dialog to use.
 */
package com.lanravo.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.lanravo.R;
import com.lanravo.TestStatics;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ZGiftAnimationDialogTest {

    /**
     * Stands in as the fragment passed to ZGiftAnimationDialog.show; it counts completions so the
     * test can demand exactly one.
     */
    public static class Source extends Fragment implements ZGiftAnimationDialog.ZGiftAnimationListener {
        int completed;
        @Override public void onZGiftAnimationComplete() { completed++; }
    }

    @Test
    public void coinsCountTheBalanceUpAndTheOverlayDismissesItself() {
        TestStatics.reset();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setContentView(R.layout.activity_home);
        ImageView gift = new ImageView(activity);
        ((FrameLayout) activity.findViewById(R.id.frame_parent_layout)).addView(gift, 90, 60);
        // Underscore naming maps the JSON key z_balance onto the User's camel-case field, giving a
        // stored balance of 100.
        User user = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson("{\"id\":\"7\",\"z_balance\":100}", User.class);
        LanravoUserPreferences.instance(activity).updateUser(user);
        Source source = new Source();
        activity.getSupportFragmentManager().beginTransaction().add(source, "source").commitNow();

        // A gift of 25 on a balance of 100 is expected to leave "125" in the footer.
        ZGiftAnimationDialog dialog = ZGiftAnimationDialog.show(source, gift, 25);
        // Runs the dialog's pending transaction so getDialog is available right away.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dialog.getDialog().isShowing());

        // Three seconds of looper time is enough for the count-up, the callback and the dismissal
        // to all finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("125", ((TextView) activity.findViewById(R.id.skz_home_footer_z)).getText().toString());
        assertEquals(1, source.completed);
        // The dialog registers itself under its canonical class name, and that tag must be gone at
        // the end.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ZGiftAnimationDialog.class.getCanonicalName()));
    }
}
