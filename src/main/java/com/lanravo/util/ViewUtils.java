package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Toast;

/**
 * View lookups and small view helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
     * here. Returns null when the id is not found.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T byId(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T byId(View view, int id) {
        return (T) view.findViewById(id);
    }

    /**
     * Whether the view is taller than wide; before layout (no size yet) the screen configuration
     * decides.
     */
    public static boolean isPortrait(View view) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            // A square view counts as portrait.
            return view.getHeight() >= view.getWidth();
        }
        // Any orientation but landscape, undefined included, counts as portrait.
        return view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A short toast standing in for an inline message. */
    public static void placeholderToast(Context context, String message) {
        // With a null context nothing is shown.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
