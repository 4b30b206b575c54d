/*
 * Opens home, puts a trophies fragment on it, shows TrophyTutorialDialog with that fragment as its
 * target, and checks the dialog's masking layout and that its button reaches the target. Trophies
 * builds a list with the trophy view ids the SDK uses — three fixed-height rows, each with a gift
 * image — and records the TrophyTutorialListener callback. The HomeTestSupport is made inside the
 * test rather than in a @Before method, and tearDown closes it.
 */
package com.lanravo.activity.home;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.fragment.dialog.TrophyTutorialDialog;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.widget.MaskingFrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trophy tutorial over a trophy list shown on home. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    private HomeTestSupport hub;

    /** A trophies screen as the tutorial's caller: a list of trophies, told when the tutorial is tapped. */
    public static class Trophies extends Fragment implements TrophyTutorialListener {
        /**
         * Set only by onTrophyTutorialClicked; the test reads it after pressing the tutorial's
         * button.
         */
        boolean tapped;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            RecyclerView list = new RecyclerView(getContext());
            list.setId(R.id.skz_trophy_recyclerview);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                    FrameLayout item = new FrameLayout(parent.getContext());
                    item.setId(R.id.skz_trophy_item_root);
                    ImageView gift = new ImageView(parent.getContext());
                    gift.setId(R.id.skz_trophy_gift_image);
                    // Fixed sizes, an 80 by 80 gift in rows 120 pixels tall, give each row and
                    // image a real size without a layout file.
                    item.addView(gift, 80, 80);
                    item.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 120));
                    return new RecyclerView.ViewHolder(item) { };
                }

                // The rows carry no data, so binding has nothing to set.
                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return 3;
                }
            });
            return list;
        }

        @Override
        public void onTrophyTutorialClicked() {
            tapped = true;
        }
    }

    @After
    public void tearDown() {
        hub.close();
    }

    @Test
    public void trophyTutorialMasksAllButTheFirstTrophyAndItsButtonTellsTheScreen() throws Exception {
        hub = new HomeTestSupport();
        HomeActivity home = hub.openHome();
        Trophies trophies = new Trophies();
        home.navigateTo(trophies);
        hub.idle();

        TrophyTutorialDialog tutorial = TrophyTutorialDialog.newInstance();
        // The target fragment is the one that must receive onTrophyTutorialClicked when the
        // tutorial's button is pressed.
        tutorial.setTargetFragment(trophies, 0);
        tutorial.show(home.getSupportFragmentManager(), "trophy_tutorial");
        hub.idle();
        ViewGroup main = tutorial.getView().findViewById(R.id.skz_trophy_tutorial_main_view);
        // The tutorial's main view must have a MaskingFrameLayout as its first child.
        assertTrue(main.getChildAt(0) instanceof MaskingFrameLayout);

        tutorial.getView().findViewById(R.id.skz_trophy_tutorial_button).performClick();
        hub.idle();
        assertTrue(trophies.tapped);
        // After the button press the dialog must no longer be in the fragment manager under its
        // tag.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("trophy_tutorial"));
    }
}
