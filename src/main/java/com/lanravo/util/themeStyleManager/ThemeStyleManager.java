package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.FontManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The theme's colours, gradients, fonts and sizes for the native screens. The theme is the JSON
 * given to {@link #setThemeJson(String)} (the OTA or custom theme, as the React controller picks
 * it), else the default theme in res/raw/theme.json, read on first use.
 */
public final class ThemeStyleManager {

    private static final String TAG = "ThemeStyleManager";
    private static JSONObject sTheme;

    private ThemeStyleManager() {
    }

    /** Replaces the theme; a text that is not a JSON object keeps the one in use. */
    public static synchronized void setThemeJson(String json) {
        try {
            sTheme = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            ContraUtils.log(TAG, "e", e, "Theme is not readable JSON, keeping the current one");
        }
    }

    /** The theme in use, loading the default one with the given (or the application) context. */
    static synchronized JSONObject theme(Context context) {
        if (sTheme == null) {
            Context ctx = context != null ? context : LanravoApplicationDelegate.getContext();
            if (ctx == null) {
                return new JSONObject();
            }
            try (InputStream in = ctx.getResources().openRawResource(R.raw.theme)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                sTheme = new JSONObject(out.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                ContraUtils.log(TAG, "e", e, "Default theme could not be read");
                return new JSONObject();
            }
        }
        return sTheme;
    }

    /** The value under {@code section.key}, or null. */
    public static String getString(Context context, String section, String key) {
        JSONObject group = theme(context).optJSONObject(section);
        return group == null ? null : group.optString(key, null);
    }

    private static int color(String key, int fallback) {
        String value = getString(null, "colors", key);
        try {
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
        JSONObject gradients = theme(null).optJSONObject("gradients");
        JSONArray stops = gradients == null ? null : gradients.optJSONArray("btnGradientTwo");
        int[] colors;
        if (stops == null || stops.length() == 0) {
            colors = new int[]{getViewPrimaryColor(), getViewPrimaryColor()};
        } else {
            colors = new int[Math.max(2, stops.length())];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = Color.parseColor(stops.optString(Math.min(i, stops.length() - 1)));
            }
        }
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    private static Typeface font(Context context, String key) {
        String name = getString(context, "fonts", key);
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
        JSONObject sizes = theme(null).optJSONObject("fontSizes");
        return sizes == null ? fallback : sizes.optInt(key, fallback);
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
