/*
 * Turns the theme values that ReactStyleManagerModule holds into Android types for the native
 * screens. Colours are parsed from the "colors" section, fonts named in "fonts" are loaded as .otf
 * files through FontManager, and sizes are read as numbers from "fontSizes"; the gradient comes
 * from the module's own gradient lookup. Each getter falls back to a fixed default when the theme
 * has no usable value, so callers get a value rather than null.
 */
package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.util.FontManager;

/**
 * The theme's colours, gradients, fonts and sizes for the native screens: the theme the React
 * controller chose, as {@link ReactStyleManagerModule} read it.
 */
public final class ThemeStyleManager {

    private ThemeStyleManager() {
    }

    /** The value under {@code section.key}, or null. */
    public static String getString(Context context, String section, String key) {
        // The context takes no part in the lookup, and color() passes null for it. Any value that
        // is not a string, such as a number under fontSizes, reads as null.
        Object value = ReactStyleManagerModule.lookup(section, key);
        return value instanceof String ? (String) value : null;
    }

    private static int color(String key, int fallback) {
        String value = getString(null, "colors", key);
        try {
            // A missing key gives the fallback. Text parseColor cannot read makes it throw
            // IllegalArgumentException, which is caught below, so that also gives the fallback.
            return value == null ? fallback : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public static int getViewPrimaryColor() {
        return color("viewPrimaryColor", Color.BLACK);
    }

    public static int getViewSecondaryColor() {
        return color("viewSecondaryColor", Color.WHITE);
    }

    public static int getTextColorPrimary() {
        return color("textColorPrimary", Color.WHITE);
    }

    public static int getTextColorSecondary() {
        return color("textColorSecondary", Color.BLACK);
    }

    public static int getBtnTextColorTwo() {
        return color("btnTextColorTwo", Color.WHITE);
    }

    /** A new top-to-bottom drawable each call, so callers may change it freely. */
    public static GradientDrawable getBtnGradientTwo() {
        int[] stops = ReactStyleManagerModule.getGradientsByKey("btnGradientTwo");
        int[] colors;
        // With no gradient in the theme, the drawable is a flat fill of the primary colour, made
        // of two equal stops.
        if (stops == null || stops.length == 0) {
            colors = new int[]{getViewPrimaryColor(), getViewPrimaryColor()};
        } else {
            // At least two stops are kept: a single stop is repeated, so [red] becomes [red, red],
            // and three stops are copied as they are.
            colors = new int[Math.max(2, stops.length)];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = stops[Math.min(i, stops.length - 1)];
            }
        }
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    private static Typeface font(Context context, String key) {
        String name = getString(context, "fonts", key);
        // The theme gives a bare name, and the file looked up is that name plus ".otf". A name
        // with no loaded font gives Typeface.DEFAULT.
        Typeface font = name == null ? null : FontManager.instance(context).getFont(name + ".otf");
        return font != null ? font : Typeface.DEFAULT;
    }

    public static Typeface getFontPrimary(Context context) {
        return font(context, "fontPrimary");
    }

    public static Typeface getFontSecondary(Context context) {
        return font(context, "fontSecondary");
    }

    public static Typeface getFontPrimaryItalic(Context context) {
        return font(context, "fontPrimaryItalic");
    }

    private static int fontSize(String key, int fallback) {
        Object size = ReactStyleManagerModule.lookup("fontSizes", key);
        // Only numeric values count, and they are truncated, so 16.7 gives 16; a string such as
        // "16" gives the fallback.
        return size instanceof Number ? ((Number) size).intValue() : fallback;
    }

    /** In sp. */
    public static int getFontSizeH4() {
        return fontSize("fontSizeH4", 18);
    }

    /** In sp. */
    public static int getFontSizeH5() {
        return fontSize("fontSizeH5", 14);
    }
}
