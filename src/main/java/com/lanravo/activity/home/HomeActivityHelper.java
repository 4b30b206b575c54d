package com.lanravo.activity.home;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Holds the live home activity for the static entry points (the React module, deep links, push
 * banners). Weak, so a destroyed home is never kept alive; null while there is none.
 */
final class HomeActivityHelper {
    /**
     * Starts empty, so getActivity() returns null before any home has been set.
     */
    private static WeakReference<HomeActivity> sActivity = new WeakReference<>(null);

    private HomeActivityHelper() {
    }

    static void setActivity(HomeActivity activity) {
        sActivity = new WeakReference<>(activity);
    }

    @Nullable
    static HomeActivity getActivity() {
        return sActivity.get();
    }

    /** Forgets {@code activity} if it is still the one held (a newer home may have replaced it). */
    static void clearActivity(HomeActivity activity) {
        // Identity check: a newer home that replaced this one stays held. Once the reference has
        // been collected, get() is null and nothing changes.
        if (sActivity.get() == activity) {
            sActivity = new WeakReference<>(null);
        }
    }
}
