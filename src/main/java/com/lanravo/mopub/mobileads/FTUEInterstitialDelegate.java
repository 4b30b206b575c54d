package com.lanravo.mopub.mobileads;

import com.lanravo.util.ContraUtils;

/**
 * Listener for the intro video ad. FTUEFragment extends it to show the ad once loaded and to fall
 * back to its slide show when no ad comes; this base keeps the loaded ad and the ready flag.
 * Callbacks may arrive off the UI thread.
 */
public class FTUEInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {
    private static final String TAG = "FTUEInterstitialDelegate";

    /**
     * The ad last loaded through this listener; null after a failure or dismissal.
     */
    protected MoPubInterstitial loadedInterstitial;

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        loadedInterstitial = interstitial;
        // A shared static flag: whichever listener last loads, fails or is dismissed sets it for
        // the whole SDK.
        AdProviderMoPub.readyToDisplayAds = true;
        ContraUtils.log(TAG, "d", "Intro ad loaded");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        loadedInterstitial = null;
        AdProviderMoPub.readyToDisplayAds = false;
        ContraUtils.log(TAG, "w", "Intro ad failed: " + errorCode);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        ContraUtils.log(TAG, "d", "Intro ad shown");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        ContraUtils.log(TAG, "d", "Intro ad clicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Clears both, so the ad is not treated as ready after it was shown.
        loadedInterstitial = null;
        AdProviderMoPub.readyToDisplayAds = false;
        ContraUtils.log(TAG, "d", "Intro ad dismissed");
    }
}
