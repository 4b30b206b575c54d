package com.android.grafika.gles;

/**
 * Stand-in for grafika's GlUtil (GL helpers from Google's grafika samples; on no registry). No GL
 * runs on the JVM, so no GL error can arise to be reported.
 */
public class GlUtil {
    private GlUtil() {
    }

    /** Throws when the last GL call on this thread failed; none runs here. */
    public static void checkGlError(String op) {
    }
}
