package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.ViewUtils;

/**
 * The intro's slide show, shown when no intro video plays. FTUEFragment (the target fragment)
 * starts it and runs the countdown; each slide stays SLIDE_MILLIS, a tap moves on, and after the
 * last slide the intro goes on to the name-and-avatar screen.
 */
public class FTUESlideFragment extends Fragment {
    private static final long SLIDE_MILLIS = 3000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String[] mTitles;
    private String[] mTexts;
    private int mSlide = -1;
    /**
     * Set when the show is asked for before the view exists; onViewCreated then starts it.
     */
    private boolean mStartWhenViewReady;

    /**
     * One Runnable instance, so removeCallbacks finds the one that was posted.
     */
    private final Runnable mNextSlide = this::nextSlide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_ftue_slide, container, false);
        mTitles = getResources().getStringArray(R.array.skz_ftue_slide_titles);
        mTexts = getResources().getStringArray(R.array.skz_ftue_slide_texts);
        view.setOnClickListener(v -> {
            // mSlide is -1 when no show is running; taps do nothing then.
            if (mSlide >= 0) {
                nextSlide();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mStartWhenViewReady) {
            startSlideShow();
        }
    }

    /** Shows the first slide and moves on by itself; called again after a pause it starts over. */
    public void startSlideShow() {
        // Drops a pending tick so that a restart never leaves two timers running.
        mHandler.removeCallbacks(mNextSlide);
        if (getView() == null) {
            mStartWhenViewReady = true;
            return;
        }
        mStartWhenViewReady = false;
        mSlide = -1;
        nextSlide();
    }

    private void nextSlide() {
        // A tap cancels the pending tick, so the slide it shows gets a full SLIDE_MILLIS.
        mHandler.removeCallbacks(mNextSlide);
        View view = getView();
        if (view == null) {
            return;
        }
        mSlide++;
        if (mSlide >= mTitles.length) {
            // Reset so that taps after the last slide do nothing until the show is started again.
            mSlide = -1;
            if (getTargetFragment() instanceof FTUEFragment) {
                ((FTUEFragment) getTargetFragment()).launchAvatarScreen();
            }
            return;
        }
        ((TextView) ViewUtils.byId(view, R.id.skz_ftue_slide_title)).setText(mTitles[mSlide]);
        ((TextView) ViewUtils.byId(view, R.id.skz_ftue_slide_text)).setText(mTexts[mSlide]);
        ((TextView) ViewUtils.byId(view, R.id.skz_ftue_slide_page))
                .setText(getString(R.string.skz_ftue_slide_page, mSlide + 1, mTitles.length));
        mHandler.postDelayed(mNextSlide, SLIDE_MILLIS);
    }

    /** Stops the slides where they are (FTUEFragment also calls this when it pauses). */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mNextSlide);
        // A start still waiting for the view is dropped as well; startSlideShow must be called
        // again.
        mStartWhenViewReady = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // No tick stays posted once the view is gone.
        mHandler.removeCallbacks(mNextSlide);
    }
}
