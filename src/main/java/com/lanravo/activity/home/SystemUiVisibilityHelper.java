/*
 * Reports changes to the system UI visibility of an activity's window to the React Native side as
 * a boolean event, and puts the window into low-profile mode at start.
 */
package com.lanravo.activity.home;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.lanravo.react.LanravoReactNativeController;

class SystemUiVisibilityHelper {
    @VisibleForTesting
    static final String SYS_UI_VISIBILITY_CHANGE = "onSystemUiVisibilityChange";

    private SystemUiVisibilityHelper() {
    }

    static void setupSystemUiVisibilityListener(@NonNull final Activity activity,
                                                @NonNull final LanravoReactNativeController emitter) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Events go out only while the home activity exists and has window focus. The
                // value is true only when no visibility flag is set, and any flag gives false.
                if (HomeActivity.getHomeActivity() != null
                        && HomeActivity.getHomeActivity().hasWindowFocus()) {
                    emitter.emit(SYS_UI_VISIBILITY_CHANGE,
                            visibility == View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
    }

    static void setInitialUiVisibility(@NonNull final Activity activity,
                                       @NonNull final LanravoReactNativeController emitter) {
        // Sends false first, which matches the state that the low-profile flag below puts the
        // window in.
        emitter.emit(SYS_UI_VISIBILITY_CHANGE, false);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
