package com.lanravo.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanravo.sync.YojimboSyncBridge;

/**
 * The sync analytics overlay of a real-time match: one line at the top of the game's view holder
 * (so it is mirrored and recorded with the game), refreshed every second from the sync bridge.
 * One overlay exists at a time.
 */
public class SyncOverlayView extends TextView {
    private static final long REFRESH_MS = 1000;
    /**
     * Static, so the overlay and its context are held until clearInstance.
     */
    private static SyncOverlayView sInstance;

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            setText(YojimboSyncBridge.getAnalyticsSummary());
            // Reposts itself, so it runs every REFRESH_MS until clearInstance removes it.
            postDelayed(this, REFRESH_MS);
        }
    };

    private SyncOverlayView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        // Black at half alpha (ARGB), so the game stays visible beneath the text.
        setBackgroundColor(0x80000000);
        // 10 sp, the default unit of setTextSize.
        setTextSize(10);
    }

    /** The overlay, made and put on top of the game view holder on the first call. */
    public static synchronized SyncOverlayView getInstance(Context context, ViewGroup gameViewHolder) {
        // Later calls return the existing overlay and ignore their context and holder arguments.
        if (sInstance == null) {
            sInstance = new SyncOverlayView(context);
            // The top-start gravity puts the line in the corner of a FrameLayout holder.
            gameViewHolder.addView(sInstance, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.START));
            // The first refresh is posted, not run here, so it happens on the view's thread after
            // the view is added.
            sInstance.post(sInstance.mRefresh);
        }
        return sInstance;
    }

    /** Drops the overlay; the next sync match makes a new one. */
    public static synchronized void clearInstance() {
        if (sInstance != null) {
            // The refresh is removed before detaching, so none runs on a dropped overlay.
            sInstance.removeCallbacks(sInstance.mRefresh);
            if (sInstance.getParent() instanceof ViewGroup) {
                ((ViewGroup) sInstance.getParent()).removeView(sInstance);
            }
            // Cleared even when the overlay had no parent.
            sInstance = null;
        }
    }
}
