package com.lanravo.api;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK-wide event bus (Otto). While paused, posted events are held and delivered in order once
 * it is resumed, so a screen that stops listening for a while misses nothing.
 */
public enum SingletonBus {
    INSTANCE;

    /**
     * ANY lets events be posted from any thread. Handlers run on the thread that posts.
     */
    private final Bus mBus = new Bus(ThreadEnforcer.ANY);
    private final List<Object> mHeldEvents = new ArrayList<>();
    private boolean mPaused;

    public void register(Object subscriber) {
        mBus.register(subscriber);
    }

    /** Throws IllegalArgumentException when the object was not registered (Otto's rule). */
    public void unregister(Object subscriber) {
        mBus.unregister(subscriber);
    }

    public void post(Object event) {
        // mPaused is read and the event is held under the same lock that setPaused uses. Without
        // it, an event could be held just after the list was drained and stay stuck until the next
        // resume.
        synchronized (mHeldEvents) {
            if (mPaused) {
                mHeldEvents.add(event);
                return;
            }
        }
        mBus.post(event);
    }

    public void setPaused(boolean paused) {
        List<Object> release;
        synchronized (mHeldEvents) {
            mPaused = paused;
            // Pausing, or resuming with nothing held, does no delivery.
            if (paused || mHeldEvents.isEmpty()) {
                return;
            }
            // The list is copied and cleared under the lock, and the events are posted outside it,
            // so a handler may post or pause again without blocking on this lock.
            release = new ArrayList<>(mHeldEvents);
            mHeldEvents.clear();
        }
        for (Object event : release) {
            mBus.post(event);
        }
    }
}
