package com.lanravo.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

/**
 * Theme images and colour helpers. An image in the theme's "images" section is a drawable of the
 * app, a full URL, or a path relative to the custom theme's base URL (setting theme.custom.url).
 */
public final class LanravoStyleManager {

    private static final String BACKGROUND = "background";

    private LanravoStyleManager() {
    }

    /** The colour with its alpha replaced by {@code opacity} (0 to 1). */
    public static int applyOpacityToHexColor(int color, double opacity) {
        // Opacity is clamped to 0..1 first. For example, 0.5 gives round(127.5) = 128, so
        // 0xFF336699 becomes 0x80336699.
        int alpha = (int) Math.round(Math.max(0d, Math.min(1d, opacity)) * 255);
        // Any alpha already in color is dropped by the mask.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    public static String getCustomThemeUrl(Context context) {
        return LanravoPreferences.instance(context).getSetting(GameSetting.CUSTOM_THEME_URL);
    }

    /**
     * The screen background: a Drawable when the theme names one of the app's drawables, else a
     * Uri to load, else null.
     */
    public static Object getBackground(Context context) {
        // The device variant is preferred here too, so portrait and landscape can name different
        // drawables.
        String value = imageValue(BACKGROUND, context, true);
        int drawable = drawableId(value, context);
        if (drawable != 0) {
            return ContextCompat.getDrawable(context, drawable);
        }
        return getImageUri(BACKGROUND, context, true);
    }

    /**
     * The image under {@code key} as a Uri, or null when the theme has none. With
     * {@code deviceSpecific}, the variant for this device kind and orientation (key + "_" +
     * AndroidPhone_portrait, AndroidTablet_landscape, ...) is preferred when the theme has it.
     */
    public static Uri getImageUri(String key, Context context, boolean deviceSpecific) {
        String value = imageValue(key, context, deviceSpecific);
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Full URLs are used as they are, before any drawable lookup.
        if (value.contains("://")) {
            return Uri.parse(value);
        }
        int drawable = drawableId(value, context);
        if (drawable != 0) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + drawable);
        }
        String base = getCustomThemeUrl(context);
        if (base == null || base.isEmpty()) {
            return null;
        }
        return Uri.parse(base.endsWith("/") ? base + value : base + "/" + value);
    }

    private static String imageValue(String key, Context context, boolean deviceSpecific) {
        if (deviceSpecific) {
            Configuration config = context.getResources().getConfiguration();
            // A smallest width of 600dp or more counts as a tablet. Any orientation other than
            // landscape, including undefined, counts as portrait.
            String device = config.smallestScreenWidthDp >= 600 ? "AndroidTablet" : "AndroidPhone";
            String orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
            String variant = ThemeStyleManager.getString(context, "images", key + "_" + device + "_" + orientation);
            if (variant != null) {
                return variant;
            }
        }
        return ThemeStyleManager.getString(context, "images", key);
    }

    private static int drawableId(String name, Context context) {
        // Paths and file names can't be drawable names. getIdentifier returns 0 when nothing
        // matches, which callers read as "not a drawable".
        if (name == null || name.isEmpty() || name.contains("/") || name.contains(".")) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
