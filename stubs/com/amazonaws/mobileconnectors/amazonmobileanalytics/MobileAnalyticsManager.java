package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the mobile analytics SDK's MobileAnalyticsManager (aws-android-sdk-mobileanalytics
 * is not served here; aws-android-sdk-core and -cognito are real). One manager per app id, made
 * with a context, an app id and credentials (a missing one fails with InitializationException).
 * Events stay in memory in its {@link EventClient}. A test reaches
 * them with {@link #getInstance(String)} → getEventClient().getRecordedEvents().
 */
public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> sInstances = new HashMap<>();

    private final String mAppId;
    private final Regions mRegion;
    private final EventClient mEventClient = new EventClient();
    private final SessionClient mSessionClient = new SessionClient();

    private MobileAnalyticsManager(Context context, String appId, Regions region,
                                   AWSCredentialsProvider credentialsProvider) throws InitializationException {
        if (context == null || appId == null || credentialsProvider == null) {
            throw new InitializationException("a context, an app ID and a credentials provider are required");
        }
        mAppId = appId;
        mRegion = region;
    }

    /** The manager for the app id, made on first use. */
    public static MobileAnalyticsManager getOrCreateInstance(Context context, String appId, Regions region,
                                                             AWSCredentialsProvider credentialsProvider)
            throws InitializationException {
        synchronized (sInstances) {
            MobileAnalyticsManager manager = sInstances.get(appId);
            if (manager == null) {
                manager = new MobileAnalyticsManager(context, appId, region, credentialsProvider);
                sInstances.put(appId, manager);
            }
            return manager;
        }
    }

    /** The manager made for the app id, or null. */
    public static MobileAnalyticsManager getInstance(String appId) {
        synchronized (sInstances) {
            return sInstances.get(appId);
        }
    }

    public EventClient getEventClient() {
        return mEventClient;
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }

    @Override
    public String toString() {
        return "MobileAnalyticsManager{appId=" + mAppId + ", region=" + mRegion + "}";
    }
}
