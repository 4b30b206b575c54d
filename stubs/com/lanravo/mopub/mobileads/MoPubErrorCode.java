package com.lanravo.mopub.mobileads;

/**
 * Stand-in for the ad SDK's MoPubErrorCode (the reasons an ad request fails). The ad network is a
 * stand-in that never fills an ad (see {@link MoPubInterstitial}), so the one reason it reports is
 * the network having no ad to give.
 */
public enum MoPubErrorCode {
    NETWORK_NO_FILL("Third-party network failed to provide an ad.");

    private final String mMessage;

    MoPubErrorCode(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
