package com.lanravo.tracking;

import java.util.Map;

/**
 * Records the SDK's analytics events. Each event carries the global attributes set up when the
 * manager is made (player, game, device, environment) and the time it was recorded.
 */
public interface CognitoTrackManager {

    /** Resumes the analytics session when the SDK comes back to the foreground. */
    void onResumeSession();

    /** Pauses the analytics session when the SDK goes to the background and submits queued events. */
    void onPauseSession();

    /**
     * An event with no attributes or metrics of its own. The global attributes and the time are
     * still added.
     */
    void trackEvent(String eventType);

    /**
     * @param attributes string attributes of the event, may be null
     * @param metrics    numeric metrics of the event, may be null
     */
    void trackEvent(String eventType, Map<String, String> attributes, Map<String, Double> metrics);

    /**
     * As {@link #trackEvent(String, Map, Map)}, also telling whether the event belongs with the
     * tournament of the match in progress.
     */
    void trackEvent(String eventType, Map<String, String> attributes, Map<String, Double> metrics,
                    boolean shouldAttachTournamentInfo);
}
