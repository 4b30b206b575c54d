package com.lanravo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.lanravo.storage.LanravoPreferences;

import java.net.NetworkInterface;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Device identity and screen orientation.
 */
@Singleton
public class DeviceUtils {

    /** What Android reports when the real hardware address is hidden (API 23+). */
    static final String UNKNOWN_MAC_ADDRESS = "02:00:00:00:00:00";

    private final Context mContext;
    /**
     * May be null, so each use checks it before calling get().
     */
    private final Provider<Activity> mActivity;

    @Inject
    public DeviceUtils(Context context, @Named("Current") @Nullable Provider<Activity> activity) {
        mContext = context;
        mActivity = activity;
    }

    public static boolean isLandscapeOrientation(int activityInfoOrientation) {
        switch (activityInfoOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return true;
            default:
                return false;
        }
    }

    /** The Android id of this device for this app's signing key. */
    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        // Changes on factory reset. From API 26 it is also per signing key and user, so it differs
        // between apps.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The wlan0 hardware address, or 02:00:00:00:00:00 when the system does not give it. */
    public String getMACAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only wlan0 is read; other interfaces are skipped even when they have an address.
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0) {
                    // If wlan0 has no address, the search ends and the fallback is returned.
                    break;
                }
                StringBuilder text = new StringBuilder();
                for (byte b : address) {
                    if (text.length() > 0) {
                        text.append(':');
                    }
                    // Each byte becomes two uppercase hex digits: 10 gives "0A", and the byte -1
                    // gives "FF".
                    text.append(String.format("%02X", b));
                }
                return text.toString();
            }
        } catch (Exception e) {
            ContraUtils.log("DeviceUtils", "w", e, "Could not read the MAC address");
        }
        return UNKNOWN_MAC_ADDRESS;
    }

    /** "landscape" or "portrait", as the screen is now. */
    public String getOrientation() {
        return isLandscapeOrientation() ? "landscape" : "portrait";
    }

    /** The current activity asks for landscape, or (with none) the screen is landscape. */
    public boolean isLandscapeOrientation() {
        Activity activity = mActivity == null ? null : mActivity.get();
        // A landscape request wins. Unspecified, portrait or sensor requests fall back to the
        // current configuration.
        if (activity != null && isLandscapeOrientation(activity.getRequestedOrientation())) {
            return true;
        }
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Puts the current activity back in the SDK's presentation orientation
     * ({@link LanravoPreferences#getLanravoOrientation()}), the one used before the game ran.
     */
    public void sendPreviousOrientation() {
        Activity activity = mActivity == null ? null : mActivity.get();
        if (activity == null) {
            return;
        }
        // Any stored value but "landscape", null included, sets portrait.
        boolean landscape = "landscape".equals(LanravoPreferences.instance(mContext).getLanravoOrientation());
        // Sensor landscape allows either landscape side, while portrait is fixed.
        activity.setRequestedOrientation(landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
