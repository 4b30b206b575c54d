package com.lanravo.util;

import android.os.Handler;
import android.os.HandlerThread;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gives work a place off the main thread.
 */
@Singleton
public class ConcurrencyUtil {

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    @Inject
    public ConcurrencyUtil() {
    }

    /**
     * A handler on one shared background thread, started on first use. Posted work runs in order.
     */
    public synchronized Handler getBackgroundHandler() {
        // The thread is never quit and lives as long as the process.
        if (mBackgroundHandler == null) {
            mBackgroundThread = new HandlerThread("LanravoBackground");
            mBackgroundThread.start();
            // Created after start(): getLooper blocks until the thread has its looper.
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
        return mBackgroundHandler;
    }
}
