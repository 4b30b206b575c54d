/*
 * Sends analytics events through the AWS Mobile Analytics SDK, using Cognito credentials from a
 * LanravoIdentityProvider. The constructor reads the region and pool ID from settings and creates
 * the analytics manager for the app ID that matches the environment name. It then registers global
 * attributes that travel with every event. The session methods resume or pause the session, and
 * pausing also submits queued events. The trackEvent overloads create an event, stamp it with the
 * time, copy in the caller's attributes and metrics, and record it. If initialisation failed,
 * mMobileAnalyticsManager is null and every call does nothing except log a null eventType.
 */
package com.lanravo.tracking;

import android.content.Context;
import android.os.Build;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.DateUtils;
import com.lanravo.model.User;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LocationUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CognitoTrackManagerImpl implements CognitoTrackManager {

    private Context                   mContext;
    private MobileAnalyticsManager    mMobileAnalyticsManager;
    private PreferencesManager.LanravoManager      mLanravoPreferencesManager;
    private PreferencesManager.UserManager        mUserPreferencesManager;
    private DeviceUtils               mDeviceUtils;
    private LocationUtils             mLocation;

    public CognitoTrackManagerImpl(Context context,
                                   LocationUtils location,
                                   PreferencesManager.LanravoManager lanravoPreferences,
                                   PreferencesManager.UserManager userPreferences,
                                   DeviceUtils deviceUtils) {
        // Keeps the application context, so this object does not hold on to the context that was
        // passed in.
        mContext = context.getApplicationContext();
        mLocation = location;
        mLanravoPreferencesManager = lanravoPreferences;
        mUserPreferencesManager = userPreferences;
        mDeviceUtils = deviceUtils;

        // Regions.fromName throws for a name it does not recognise. Because this line is outside
        // the try below, a bad region makes the constructor fail instead of leaving the manager
        // null.
        Regions awsRegion = Regions.fromName(mLanravoPreferencesManager.getSetting(GameSetting.COGNITO_REGION));
        LanravoIdentityProvider lanravoIdentityProvider =
                new LanravoIdentityProvider(mContext,
                        null,
                        mLanravoPreferencesManager.getSetting(GameSetting.COGNITO_POOL_ID),
                        awsRegion);

        // If initialisation fails, mMobileAnalyticsManager stays null, and the session and track
        // methods do nothing.
        try {
            mMobileAnalyticsManager = MobileAnalyticsManager.getOrCreateInstance(
                    mContext,
                    analyticsAppIdForEnvironment(),
                    awsRegion,
                    new CognitoCachingCredentialsProvider(
                            mContext,
                            lanravoIdentityProvider,
                            awsRegion));

            // Inside the try, so global attributes are registered only when the manager was
            // created.
            addGlobalAttributes();
        } catch (InitializationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The switch on the environment name is exact and case-sensitive, so "production" matches
     * nothing and yields an empty app ID. A null name throws NullPointerException at the switch.
     */
    private String analyticsAppIdForEnvironment() {
        String env = mLanravoPreferencesManager.getEnvironmentName();
        switch (env) {
            case "Development":
                return "YOUR_DEVELOPMENT_ANALYTICS_APP_ID";
            case "Staging":
                return "YOUR_STAGING_ANALYTICS_APP_ID";
            case "Sandbox":
                return "YOUR_SANDBOX_ANALYTICS_APP_ID";
            case "Production":
                return "YOUR_PRODUCTION_ANALYTICS_APP_ID";
            default:
                return "";
        }
    }

    private void addGlobalAttributes() {
        EventClient eventClient = mMobileAnalyticsManager.getEventClient();
        // The user is read once, at construction, so these attributes keep whichever user was
        // stored then; with no user, both are empty strings.
        User user = mUserPreferencesManager.getUser();
        String username = (user == null) ? "" : user.getUsername();
        String userId = (user == null) ? "" : user.getId();

        eventClient.addGlobalAttribute("platform", "android");
        eventClient.addGlobalAttribute("otaUrl", mLanravoPreferencesManager.getSetting(GameSetting.OTA_BASE_PACKAGE_URL));
        eventClient.addGlobalAttribute("username", username);
        eventClient.addGlobalAttribute("userId", userId);
        // Lower-cased, so "Production" is sent as "production".
        eventClient.addGlobalAttribute("environment", mLanravoPreferencesManager.getEnvironmentName().toLowerCase());
        eventClient.addGlobalAttribute("gameId", String.valueOf(mLanravoPreferencesManager.getGameId()));
        eventClient.addGlobalAttribute("otaVersion", mLanravoPreferencesManager.getOTAVersion());
        eventClient.addGlobalAttribute("deviceId", mDeviceUtils.getDeviceId());
        eventClient.addGlobalAttribute("sdkVersion", "22.0.18.1077");
        eventClient.addGlobalAttribute("gameVersion", mLanravoPreferencesManager.getApplicationVersion());
        eventClient.addGlobalAttribute("OS", Build.VERSION.RELEASE);
        // Evaluated once here, so every event carries the location known at construction.
        eventClient.addGlobalAttribute("location",mLocation.getLastLocation());
        eventClient.addGlobalAttribute("model", Build.MODEL);
        eventClient.addGlobalAttribute("manufacturer", Build.MANUFACTURER);
        eventClient.addGlobalAttribute("bundleId", mContext.getPackageName());
    }

    @Override
    public void onResumeSession() {
        if (mMobileAnalyticsManager == null) {
            return;
        }
        mMobileAnalyticsManager.getSessionClient().resumeSession();
    }

    @Override
    public void onPauseSession() {
        if (mMobileAnalyticsManager == null) {
            return;
        }
        mMobileAnalyticsManager.getSessionClient().pauseSession();
        // Queued events are submitted on pause, so events recorded while in the foreground go out
        // when the app leaves it.
        mMobileAnalyticsManager.getEventClient().submitEvents();
    }

    @Override
    public void trackEvent(String eventType) {
        // Empty maps send this call down the same path as the full overload, with only the time
        // attribute added.
        trackEvent(eventType, new HashMap<String, String>(), new HashMap<String, Double>());
    }

    @Override
    public void trackEvent(String eventType,
                           Map<String, String> attributes,
                           Map<String, Double> metrics) {
        // The null eventType check comes before the manager check, so the error is logged even
        // when analytics is disabled.
        if (eventType == null) {
            ContraUtils.log("COGNITO_TRACK_MANAGER", "e", "Error: trackEvent called with a null eventType");
            return;
        }
        if (mMobileAnalyticsManager == null) {
            return;
        }

        EventClient eventClient = mMobileAnalyticsManager.getEventClient();
        AnalyticsEvent analyticsEvent = eventClient.createEvent(eventType);
        // Each event gets its own ISO 8601 creation time, alongside the global attributes.
        analyticsEvent.addAttribute("time", DateUtils.formatISO8601Date(new Date()));

        if (attributes != null) {
            addEventAttributes(attributes, analyticsEvent);
        }

        if (metrics != null) {
            addEventMetrics(metrics, analyticsEvent);
        }

        eventClient.recordEvent(analyticsEvent);
    }

    @Override
    public void trackEvent(String eventType,
                           Map<String, String> attributes,
                           Map<String, Double> metrics,
                           boolean shouldAttachTournamentInfo) {
        if (eventType == null) {
            ContraUtils.log("COGNITO_TRACK_MANAGER", "e", "Error: trackEvent called with a null eventType");
            return;
        }
        if (mMobileAnalyticsManager == null) {
            return;
        }

        EventClient eventClient = mMobileAnalyticsManager.getEventClient();
        AnalyticsEvent analyticsEvent = eventClient.createEvent(eventType);
        analyticsEvent.addAttribute("time", DateUtils.formatISO8601Date(new Date()));
        // The flag is sent as the string "YES" or "NO", because attributes are string-valued.
        analyticsEvent.addAttribute("shouldAttachTournamentInfo", shouldAttachTournamentInfo ? "YES" : "NO");

        if (attributes != null) {
            addEventAttributes(attributes, analyticsEvent);
        }

        if (metrics != null) {
            addEventMetrics(metrics, analyticsEvent);
        }

        eventClient.recordEvent(analyticsEvent);
    }

    private void addEventAttributes(Map<String, String> attributes,
                                    AnalyticsEvent analyticsEvent) {
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            // With a Map<String, String>, this branch is taken only for null values, which
            // String.valueOf turns into the text "null".
            if (!(entry.getValue() instanceof String)) {
                analyticsEvent.addAttribute(entry.getKey(), String.valueOf(entry.getValue()));
            } else {
                analyticsEvent.addAttribute(entry.getKey(), entry.getValue());
            }
        }
    }

    private void addEventMetrics(Map<String, Double> metrics,
                                 AnalyticsEvent analyticsEvent) {
        for (Map.Entry<String, Double> entry : metrics.entrySet()) {
            // Metric values go through unchanged, so a caller's 2.5 is recorded as 2.5.
            analyticsEvent.addMetric(entry.getKey(), entry.getValue());
        }
    }
}
