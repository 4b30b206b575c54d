package com.lanravo.react.modules;

import android.graphics.Color;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.ContraUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The theme (colours, gradients, fonts, font sizes, images) for the JS side, whose sections become
 * this module's constants, and for native screens through the static getters. The theme is the one
 * the React controller chose at the React start; a native screen shown before that reads the one
 * the controller would choose. A theme file has sections ("colors": {"viewPrimaryColor": "#1E2A4A"},
 * "gradients": {"backgroundViewGradient": ["#2B3D6B", "#121A2E"]}, "fonts": {...}); a key found
 * in no section is also looked up at the top level, where flat theme files keep it.
 */
public class ReactStyleManagerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "REACT_STYLE_MANAGER";
    private static final String COLORS = "colors";
    private static final String GRADIENTS = "gradients";
    private static final String FONTS = "fonts";

    /**
     * Null until set; theme() fills it on first use. Guarded by the class lock.
     */
    @Nullable
    private static Map<String, Object> sTheme;

    public ReactStyleManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ReactStyleManager";
    }

    @Override
    public Map<String, Object> getConstants() {
        // A copy, so the constants React keeps are not the shared theme map.
        return new HashMap<>(theme());
    }

    /** Replaces the theme; an empty or unreadable JSON leaves an empty theme. */
    @SuppressWarnings("unchecked")
    public static synchronized void setTheme(@Nullable String themeJson) {
        Map<String, Object> theme = null;
        try {
            // In a raw Map, Gson reads JSON numbers as Double. Null or empty input gives null,
            // which becomes an empty theme below.
            theme = new Gson().fromJson(themeJson, Map.class);
        } catch (JsonParseException e) {
            ContraUtils.log(TAG, "w", "Unreadable theme: " + e.getMessage());
        }
        sTheme = theme == null ? new HashMap<String, Object>() : theme;
    }

    /** The colour of a theme key; black when the theme has no such colour. */
    public static int getColorForConstant(String key) {
        Object value = lookup(COLORS, key);
        // Color.parseColor throws IllegalArgumentException on a malformed string. A missing or
        // non-string value gives black instead.
        return value instanceof String ? Color.parseColor((String) value) : Color.BLACK;
    }

    /** The font name (an asset font) of a theme key, or null. */
    @Nullable
    public static String getFontForConstant(String key) {
        Object value = lookup(FONTS, key);
        return value instanceof String ? (String) value : null;
    }

    /** The colours of a theme gradient, or null when the theme has no such gradient. */
    @Nullable
    public static int[] getGradientsByKey(String key) {
        Object value = lookup(GRADIENTS, key);
        if (!(value instanceof List)) {
            return null;
        }
        List<?> colors = (List<?>) value;
        int[] gradient = new int[colors.size()];
        for (int i = 0; i < gradient.length; i++) {
            // Each entry must be a colour string, or parseColor throws IllegalArgumentException.
            // An empty list gives an empty array.
            gradient[i] = Color.parseColor(String.valueOf(colors.get(i)));
        }
        return gradient;
    }

    /** The value of a key in a theme section (or at the top level), or null. */
    @Nullable
    public static Object lookup(String section, String key) {
        Map<String, Object> theme = theme();
        Object values = theme.get(section);
        // containsKey, so a key present in its section with a null value does not fall through to
        // the top level.
        if (values instanceof Map && ((Map) values).containsKey(key)) {
            return ((Map) values).get(key);
        }
        return theme.get(key);
    }

    /**
     * Synchronized with setTheme, so a reader never sees a theme half-replaced.
     */
    private static synchronized Map<String, Object> theme() {
        if (sTheme == null) {
            // Before the SDK is set up, an empty map is returned but not stored, so a later call
            // tries again.
            if (LanravoApplicationDelegate.getComponent() == null) {
                return new HashMap<>();
            }
            setTheme(LanravoApplicationDelegate.getReactController().getThemeJsonString());
        }
        return sTheme;
    }
}
