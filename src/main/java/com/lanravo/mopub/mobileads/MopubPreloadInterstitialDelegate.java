/*
 * Keeps the interstitial that loaded for this listener, and the activity to show it over. The
 * activity is held weakly, so a finished activity can still be collected. A show only starts when
 * the ad is ready and the activity is alive. Load, failure and dismissal each update
 * AdProviderMoPub's shared ready flag along with the kept ad.
 */
package com.lanravo.mopub.mobileads;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.lanravo.util.ContraUtils;

import java.lang.ref.WeakReference;

/**
 * Listener for an interstitial that the React side loads ahead of time on home
 * (beginLoadingInterstitialForAdUnit) and shows later (displayPreloadedInterstitialIfLoaded).
 * The callback given to {@link #displayInterstitialIfLoaded} runs once: when the shown ad is
 * dismissed, or at once when there is nothing to show.
 */
public class MopubPreloadInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {
    private static final String TAG = "MopubPreloadDelegate";

    private final WeakReference<Activity> mActivity;
    private MoPubInterstitial mLoadedInterstitial;
    private Callback mOnFinished;

    public MopubPreloadInterstitialDelegate(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public void displayInterstitialIfLoaded(Callback onFinished) {
        Activity activity = mActivity.get();
        MoPubInterstitial interstitial = mLoadedInterstitial;
        // If any piece is missing (no ad, ad not ready, activity gone or finishing), the code
        // falls through and invokes the callback at once.
        if (interstitial != null && interstitial.isReady() && activity != null && !activity.isFinishing()) {
            // The callback is stored before show() so that a dismissal during the show still finds
            // it. It is cleared again when show() returns false, so it cannot also run from a
            // later callback.
            mOnFinished = onFinished;
            if (interstitial.show()) {
                return;
            }
            mOnFinished = null;
        }
        ContraUtils.log(TAG, "d", "No preloaded interstitial to display");
        onFinished.invoke();
    }

    /**
     * Clears the callback before invoking it, so a later failure or dismissal cannot invoke it a
     * second time.
     */
    private void finish() {
        Callback onFinished = mOnFinished;
        mOnFinished = null;
        if (onFinished != null) {
            onFinished.invoke();
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        mLoadedInterstitial = interstitial;
        AdProviderMoPub.readyToDisplayAds = true;
        ContraUtils.log(TAG, "d", "Interstitial preloaded");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        mLoadedInterstitial = null;
        AdProviderMoPub.readyToDisplayAds = false;
        ContraUtils.log(TAG, "w", "Interstitial failed: " + errorCode);
        // If a callback is waiting on a show, a failure releases it the same way a dismissal does.
        finish();
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        ContraUtils.log(TAG, "d", "Interstitial shown");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        ContraUtils.log(TAG, "d", "Interstitial clicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        mLoadedInterstitial = null;
        AdProviderMoPub.readyToDisplayAds = false;
        finish();
    }
}
