package com.lanravo.mopub.mobileads;

import android.app.Activity;
import android.content.res.Configuration;

import com.lanravo.model.MoPubAdUnits;
import com.lanravo.util.ContraUtils;

/**
 * The one interstitial the SDK holds at a time: the intro video (FTUEFragment) or an ad that the
 * React side preloads on home (LanravoModule). A new request or onDestroy drops the previous one.
 */
public class AdProviderMoPub {
    private static final String TAG = "AdProviderMoPub";

    /** Set while a loaded ad can be shown; PassThroughActivity stays open for it. */
    public static boolean readyToDisplayAds = false;

    /**
     * Replace this only through displayAdForUnit, so the previous ad is destroyed first.
     */
    public static MoPubInterstitial mInterstitial;

    /**
     * The ad unit id of the placement named key for the activity's orientation, or "" when the
     * server gave no such placement.
     */
    public static String getUnitKey(String key, MoPubAdUnits[] units, Activity activity) {
        if (key == null || units == null) {
            return "";
        }
        // A null activity counts as portrait.
        boolean landscape = activity != null && activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        for (MoPubAdUnits unit : units) {
            // The first unit with a matching name wins; null entries are skipped.
            if (unit != null && key.equals(unit.getName())) {
                String unitId = landscape ? unit.getLandscapeUnitId() : unit.getPortraitUnitId();
                // A matching placement with no id for this orientation also gives "".
                return unitId == null ? "" : unitId;
            }
        }
        return "";
    }

    /**
     * Requests an interstitial for the unit; the listener hears whether it loaded and decides
     * when to show it.
     */
    public static void displayAdForUnit(Activity activity, String adUnit, MoPubInterstitial.InterstitialAdListener listener) {
        // Destroy first, so the old ad's callbacks cannot reach the new listener and the ready
        // flag starts false.
        onDestroy();
        ContraUtils.log(TAG, "d", "Loading interstitial for " + adUnit);
        mInterstitial = new MoPubInterstitial(activity, adUnit);
        mInterstitial.setInterstitialAdListener(listener);
        mInterstitial.load();
    }

    /** Drops the current interstitial, if any, and its pending callbacks. */
    public static void onDestroy() {
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
        // Reset even when no ad is held, so the flag is false after every call.
        readyToDisplayAds = false;
    }
}
