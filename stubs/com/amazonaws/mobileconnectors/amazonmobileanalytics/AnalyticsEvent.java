package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the mobile analytics SDK's AnalyticsEvent (aws-android-sdk-mobileanalytics is not
 * served here): an event type with string attributes and numeric metrics, made by
 * {@link EventClient#createEvent}. A test reads it back with the getters.
 */
public class AnalyticsEvent {
    private final String mEventType;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private final Map<String, Double> mMetrics = new LinkedHashMap<>();

    AnalyticsEvent(String eventType) {
        mEventType = eventType;
    }

    /** Sets an attribute; a null name or value is ignored. */
    public void addAttribute(String name, String value) {
        if (name != null && value != null) {
            mAttributes.put(name, value);
        }
    }

    /** Sets a metric; a null name or value is ignored. */
    public void addMetric(String name, Double value) {
        if (name != null && value != null) {
            mMetrics.put(name, value);
        }
    }

    public String getEventType() {
        return mEventType;
    }

    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public Map<String, String> getAllAttributes() {
        return Collections.unmodifiableMap(mAttributes);
    }
}
