package com.lanravo.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's MoPubInterstitial (a full-screen ad for an ad unit). The ad network
 * is not reachable here, so this is a network with no inventory: {@link #load()} reports
 * {@link MoPubErrorCode#NETWORK_NO_FILL} to the listener, later on the main looper as a real
 * request would, unless the interstitial was destroyed first. No ad is ever ready, so
 * {@link #show()} shows nothing. A test observes the listener's onInterstitialFailed call.
 */
public class MoPubInterstitial {

    /** Told how a load ends and what happens to a shown ad. */
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener mListener;
    private volatile boolean mDestroyed;

    /**
     * The ad unit id is ignored here, unlike the real interstitial, which requests its ads for
     * that unit.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
        mActivity = activity;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /** Requests an ad; the network has none, so the listener hears of the failure. */
    public void load() {
        if (mDestroyed) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener listener = mListener;
                if (!mDestroyed && listener != null) {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NETWORK_NO_FILL);
                }
            }
        });
    }

    /** True once an ad has loaded; this network never loads one. */
    public boolean isReady() {
        return false;
    }

    /** Shows a loaded ad; returns false, and tells no one, when none is ready. */
    public boolean show() {
        return !mDestroyed && isReady();
    }

    public Activity getActivity() {
        return mActivity;
    }

    /** Drops the listener and stops any pending callback. */
    public void destroy() {
        mDestroyed = true;
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
