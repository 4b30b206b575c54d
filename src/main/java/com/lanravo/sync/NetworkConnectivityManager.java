/*
 * Measures latency to the game server by timing a HEAD request to its "/status/available" path,
 * and reports it with a wifi flag as a React Native map. pingServer runs the request, and
 * executeRequest stores the elapsed time in mPingTime. On failure pingServer stores a large
 * disconnect value in mPingTime instead, and asWritableMap then packs that value with the result
 * of isWifi. Timeouts and the disconnect value are fixed once, when the class loads, from a client
 * property.
 */
package com.lanravo.sync;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;
import javax.inject.Inject;

@LanravoModule.LanravoModuleScope
public class NetworkConnectivityManager {
  private static final String IS_WIFI = "isWifi";
  private static final String PING = "ping";
  private static final String HEAD = "HEAD";
  private static final String STATUS_AVAILABLE = "/status/available";

  private static final String MAX_LATENCY_CLIENT_PROPERTY = "sync_rttb_min_ping_strength_millis";
  private static final int MAX_LATENCY_DEFAULT = 3000;

  private static final int MAX_LATENCY_TIME_MILLIS;
  private static final int LATENCY_DISCONNECT;

  static {
    // The timeout is read once per process, so later changes to the client property are not picked
    // up.
    int timeoutMillis =
            LanravoPreferences
                    .getIntClientProperty(MAX_LATENCY_CLIENT_PROPERTY);

    // -1 means the client property is not set
    if (timeoutMillis == -1) {
      timeoutMillis = MAX_LATENCY_DEFAULT;
    }

    // Adds 500 ms of slack to the configured limit for both the connect and read timeouts.
    MAX_LATENCY_TIME_MILLIS = timeoutMillis + 500;
    // Worked example: with the default of 3000, the timeouts are 3500 ms and the disconnect value
    // is 3500 × 3500 = 12,250,000, far beyond the 3500 ms timeout.
    LATENCY_DISCONNECT = MAX_LATENCY_TIME_MILLIS * MAX_LATENCY_TIME_MILLIS;
  }

  @Nullable
  @Inject
  ConnectivityManager mConnectivityManager;
  @Inject
  @NonNull
  PreferencesManager.LanravoManager mLanravoPreferences;

  /**
   * Written by either executeRequest or the catch blocks in pingServer, then read by pingServer on
   * the same call.
   */
  private long mPingTime;

  @Inject
  NetworkConnectivityManager() {
  }

  /**
   * Returns the round-trip time of a HEAD request plus the wifi flag. On an I/O failure or a
   * malformed URL, ping is set to the disconnect value.
   */
  public WritableMap pingServer() {
    try {
      executeRequest(new URL(mLanravoPreferences.getLanravoGameUrl() + STATUS_AVAILABLE));
    } catch (MalformedURLException e) {
      e.printStackTrace();
      // A failed request never reaches the assignment in executeRequest, so the disconnect value
      // is set here to stand in for the measurement.
      mPingTime = LATENCY_DISCONNECT;
    } catch (IOException e) {
      e.printStackTrace();
      mPingTime = LATENCY_DISCONNECT;
    }

    return asWritableMap(mPingTime);
  }

  private void executeRequest(URL url) throws IOException {
    // The clock starts before openConnection, so the time covers connection setup as well as
    // connect().
    long before = System.currentTimeMillis();
    HttpURLConnection request = (HttpURLConnection) url.openConnection();

    request.setReadTimeout(MAX_LATENCY_TIME_MILLIS);
    request.setConnectTimeout(MAX_LATENCY_TIME_MILLIS);
    request.setUseCaches(false);
    request.setDoInput(true);
    request.setRequestMethod(HEAD);
    request.connect();

    // Only connect() is timed; the response is never read.
    mPingTime = System.currentTimeMillis() - before;
  }

  private WritableMap asWritableMap(long pingTime) {
    WritableMap map = new WritableNativeMap();
    // The cast to int is lossless for the default disconnect value of 12,250,000.
    map.putInt(PING, (int) pingTime);
    map.putBoolean(IS_WIFI, isWifi());
    return map;
  }

  private boolean isWifi() {

    // Emulators always report wifi, whatever the real network is.
    if (AppUtils.isEmulator()) {
      return true;
    }

    if (mConnectivityManager == null) {
      return false;
    }

    NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
    // A device with no active network counts as not wifi.
    return activeNetwork != null &&
            activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
