package com.lanravo.util;

import android.support.annotation.Nullable;

/**
 * Integrity checks of the over-the-air React files. The JS bundle and the theme are signed with
 * the maker's key, which this build does not hold: with no key every signature check refuses, so
 * only the files packaged with the app are used. Encrypted themes are recognised but never
 * decrypted here.
 */
public final class SecurityUtil {
    private static final String TAG = "SECURITY_UTIL";

    private SecurityUtil() {
    }

    /** False: the bundle signing key is absent, so no downloaded bundle can be trusted. */
    public static boolean verifyJsBundleSignature(@Nullable String bundle) {
        // Always false, whatever the content, null included.
        return refuse("JS bundle", bundle);
    }

    /** False: the theme signing key is absent. */
    public static boolean verifyThemeJsonSignature(@Nullable String themeJson) {
        return refuse("theme", themeJson);
    }

    /** A theme that is not plain JSON (an object) is an encrypted one. */
    public static boolean isEncrypted(@Nullable String themeJson) {
        if (themeJson == null) {
            return false;
        }
        String text = themeJson.trim();
        // Leading whitespace is ignored. Null and blank text count as not encrypted. Anything not
        // starting with "{", a JSON array included, counts as encrypted.
        return !text.isEmpty() && !text.startsWith("{");
    }

    /** No decoder is part of this build: the encrypted theme is refused and "" returned. */
    public static String getDecryptedThemeJson(String themeJson) {
        ContraUtils.log(TAG, "w", "Encrypted theme refused: no theme decoder in this build");
        // Callers get "" rather than null and must treat it as no theme.
        return "";
    }

    private static boolean refuse(String what, @Nullable String content) {
        // Only the length is logged, never the content; null is logged as 0 chars.
        ContraUtils.log(TAG, "w", String.format("%s signature refused (%d chars): the signing key is not in this build",
                what, content == null ? 0 : content.length()));
        return false;
    }
}
