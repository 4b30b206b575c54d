package com.lanravo.model;

/** Server settings for match replay recording. */
public class ReplaySettings {
    private boolean enabled;
    private int maxDurationSeconds;
    private int videoBitRate;
    private int videoWidth;
}
