package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.UUID;

/**
 * Stand-in for the mobile analytics SDK's SessionClient (aws-android-sdk-mobileanalytics is not
 * served here). It keeps the session's state as the SDK does: a session is started when the
 * manager is made; pausing records "_session.pause"; resuming within 5 seconds records
 * "_session.resume", later it stops the old session and starts a new one ("_session.stop",
 * "_session.start"). The session events go to the {@link EventClient}, where a test sees them.
 */
public class SessionClient {
    static final long RESUME_DELAY_MS = 5000;

    private enum State { INACTIVE, ACTIVE, PAUSED }

    private final EventClient mEventClient;
    private State mState = State.INACTIVE;
    private String mSessionId;
    private long mPausedAt;

    SessionClient(EventClient eventClient) {
        mEventClient = eventClient;
    }

    public synchronized void pauseSession() {
        if (mState != State.ACTIVE) {
            return;
        }
        mState = State.PAUSED;
        mPausedAt = System.currentTimeMillis();
        record("_session.pause");
    }

    public synchronized void resumeSession() {
        if (mState == State.INACTIVE) {
            start();
        } else if (mState == State.PAUSED) {
            if (System.currentTimeMillis() - mPausedAt < RESUME_DELAY_MS) {
                mState = State.ACTIVE;
                record("_session.resume");
            } else {
                stop();
                start();
            }
        }
    }

    synchronized void startSession() {
        if (mState != State.INACTIVE) {
            stop();
        }
        start();
    }

    private void start() {
        mSessionId = UUID.randomUUID().toString();
        mEventClient.setSessionId(mSessionId);
        mState = State.ACTIVE;
        record("_session.start");
    }

    private void stop() {
        record("_session.stop");
        mEventClient.setSessionId(null);
        mSessionId = null;
        mState = State.INACTIVE;
    }

    private void record(String eventType) {
        mEventClient.recordEvent(mEventClient.createEvent(eventType));
    }
}
