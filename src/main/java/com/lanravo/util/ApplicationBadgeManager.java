package com.lanravo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the number shown on the app's launcher icon. Android has no common call for this; launchers
 * that draw counts listen for the badge broadcast naming the app's launcher activity.
 */
public final class ApplicationBadgeManager {
    static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private ApplicationBadgeManager() {
    }

    /**
     * @param count the number to show; 0 clears the badge
     */
    public static void setAppBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        // Without a launcher activity the broadcast would name no class, so nothing is sent.
        if (launcher == null) {
            ContraUtils.log("ApplicationBadgeManager", "w", "No launcher activity, badge not set");
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // The count is sent as given; negative numbers are not checked.
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        // A plain broadcast: launchers that do not listen ignore it, and no result comes back.
        context.sendBroadcast(intent);
    }
}
