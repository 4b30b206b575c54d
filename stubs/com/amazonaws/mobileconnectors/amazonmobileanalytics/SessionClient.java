package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/**
 * Stand-in for the mobile analytics SDK's SessionClient (aws-android-sdk-mobileanalytics is not
 * served here): the session the SDK pauses and resumes with its screens. The analytics service
 * that would count sessions is not reachable here, so only the state is kept.
 */
public class SessionClient {
    private boolean mPaused;

    SessionClient() {
    }

    public synchronized void pauseSession() {
        mPaused = true;
    }

    public synchronized void resumeSession() {
        mPaused = false;
    }
}
