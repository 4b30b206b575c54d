/*
 * Answers each device question with a fresh query to the system services on every call; nothing is
 * cached. The two provider checks share isProviderEnabled, getLocationServices and getMockLocation
 * take the application context from LanravoApplicationDelegate while the others use the context
 * passed in, and getRooted hands off to RootUtil.
 */
package com.lanravo.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.content.pm.PackageManager;

import com.lanravo.LanravoApplicationDelegate;

/**
 * Live device facts for the device model sent to the JS UI: network, root, location providers
 * and mock locations.
 */
public final class DeviceDirector {

    private DeviceDirector() {
    }

    public static String getDeviceID() {
        // Read through the SDK's shared DeviceUtils, which returns the Secure ANDROID_ID.
        return LanravoApplicationDelegate.getDeviceUtils().getDeviceId();
    }

    /** Connected through Wi-Fi now. */
    public static boolean getWiFi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Only an active, connected network of Wi-Fi type counts: on mobile data, or with no
        // active network (info null), this is false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The same rule as the launch's root block. */
    public static boolean getRooted(Context context) {
        return RootUtil.isDeviceRooted(context);
    }

    public static boolean getGPS(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean getNetLocation(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    /** Any location provider is on. */
    public static boolean getLocationServices() {
        Context context = LanravoApplicationDelegate.getContext();
        // GPS is checked first; the network provider is queried only when GPS is off.
        return getGPS(context) || getNetLocation(context);
    }

    /** The last known location (with location permission) came from a mock provider. */
    public static boolean getMockLocation() {
        Context context = LanravoApplicationDelegate.getContext();
        // getLastKnownLocation throws SecurityException without location permission, so without
        // fine location the answer is false instead.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // getProviders(true) lists only enabled providers, so a provider that is off is never
        // checked; the loop returns at the first last fix flagged as mock.
        for (String provider : manager.getProviders(true)) {
            @SuppressWarnings("MissingPermission")
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && location.isFromMockProvider()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(provider);
    }
}
