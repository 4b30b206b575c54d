package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the mobile analytics SDK's EventClient (aws-android-sdk-mobileanalytics is not
 * served here). It makes events carrying the global attributes set so far and keeps the recorded
 * ones in memory in the order recorded. The analytics service is not reachable here, so a
 * submission delivers nothing and the events stay queued, as they would offline.
 * A test observes {@link #getRecordedEvents()}.
 */
public class EventClient {
    private static final int MAX_EVENT_TYPE_LENGTH = 50;

    private final Map<String, String> mGlobalAttributes = new LinkedHashMap<>();
    private final List<AnalyticsEvent> mRecorded = new ArrayList<>();

    EventClient() {
    }

    /** Adds an attribute to every event made from now on; null names or values are ignored. */
    public synchronized void addGlobalAttribute(String attributeName, String attributeValue) {
        if (attributeName == null || attributeValue == null) {
            return;
        }
        mGlobalAttributes.put(attributeName, attributeValue);
    }

    /** Makes an event of the type (cut to 50 characters) with the global attributes. */
    public synchronized AnalyticsEvent createEvent(String eventType) {
        if (eventType == null) {
            throw new IllegalArgumentException("The eventType passed into create event was null");
        }
        String type = eventType.length() > MAX_EVENT_TYPE_LENGTH
                ? eventType.substring(0, MAX_EVENT_TYPE_LENGTH) : eventType;
        AnalyticsEvent event = new AnalyticsEvent(type);
        for (Map.Entry<String, String> attribute : mGlobalAttributes.entrySet()) {
            event.addAttribute(attribute.getKey(), attribute.getValue());
        }
        return event;
    }

    /** Queues the event; a null event is ignored. */
    public synchronized void recordEvent(AnalyticsEvent event) {
        if (event != null) {
            mRecorded.add(event);
        }
    }

    /** Asks for the queued events to be delivered; the service is not reachable, so they stay. */
    public synchronized void submitEvents() {
    }

    public synchronized List<AnalyticsEvent> getRecordedEvents() {
        return new ArrayList<>(mRecorded);
    }
}
