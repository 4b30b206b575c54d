package com.kochava.base;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the attribution tracker's Tracker (com.kochava.base, not served by any registry
 * here). Nothing reaches the attribution service, so the tracker keeps what it is given in memory:
 * the configuration, a device id made when it is configured and the identity links; events go
 * nowhere. Before it is configured, calls are dropped, as the real tracker drops them.
 * Attribution comes only from the service, so it stays empty. A test observes
 * {@link #getConfiguration()} and {@link #getIdentityLinks()}.
 */
public final class Tracker {
    private static final String TAG = "Tracker";

    private static Configuration sConfiguration;
    private static String sDeviceId = "";
    private static final Map<String, String> sIdentityLinks = new LinkedHashMap<>();

    private Tracker() {
    }

    /** Starts the tracker once; a configuration without a context or partner name is refused. */
    public static synchronized void configure(Configuration configuration) {
        if (sConfiguration != null) {
            Log.w(TAG, "configure: already configured, ignored");
            return;
        }
        if (configuration == null || configuration.mContext == null
                || configuration.mPartnerName == null || configuration.mPartnerName.isEmpty()) {
            Log.e(TAG, "configure: a context and a partner name are required");
            return;
        }
        sConfiguration = configuration;
        // A new id is made on each run of the process, unlike the real tracker, which keeps its
        // device id across app launches.
        sDeviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
    }

    public static synchronized void setIdentityLink(IdentityLink identityLink) {
        if (sConfiguration == null) {
            Log.w(TAG, "setIdentityLink: not configured, ignored");
            return;
        }
        sIdentityLinks.putAll(identityLink.mValues);
    }

    public static synchronized void sendEvent(String eventName, String eventData) {
        if (sConfiguration == null || eventName == null || eventName.isEmpty()) {
            Log.w(TAG, "sendEvent: not configured or no event name, ignored");
        }
    }

    /** The device id, empty until the tracker is configured. */
    public static synchronized String getDeviceId() {
        return sDeviceId;
    }

    /** The attribution the service returned; none is returned here, so it is empty. */
    public static synchronized String getAttribution() {
        return "";
    }

    public static synchronized Configuration getConfiguration() {
        return sConfiguration;
    }

    public static synchronized Map<String, String> getIdentityLinks() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(sIdentityLinks));
    }

    /** What the tracker starts with. */
    public static final class Configuration {
        private final Context mContext;
        private String mPartnerName;
        private final Map<String, String> mCustom = new LinkedHashMap<>();

        public Configuration(Context context) {
            mContext = context == null ? null : context.getApplicationContext();
        }

        public Configuration setPartnerName(String partnerName) {
            mPartnerName = partnerName;
            return this;
        }

        public Configuration addCustom(String key, String value) {
            mCustom.put(key, value);
            return this;
        }

        /** The tracker logs nothing here, so the level is not kept. */
        public Configuration setLogLevel(int logLevel) {
            return this;
        }

        public String getPartnerName() {
            return mPartnerName;
        }

        public Map<String, String> getCustom() {
            return Collections.unmodifiableMap(mCustom);
        }
    }

    /** Identities of the user, linked to the device. */
    public static final class IdentityLink {
        private final Map<String, String> mValues = new LinkedHashMap<>();

        public IdentityLink add(String key, String value) {
            mValues.put(key, value);
            return this;
        }
    }
}
