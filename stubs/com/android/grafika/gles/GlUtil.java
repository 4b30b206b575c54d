package com.android.grafika.gles;

/**
 * Stand-in for grafika's GlUtil (GL helpers from Google's grafika samples; on no registry). No GL
 * runs on the JVM, so the only errors that can arise are the stand-in EGL's: checkGlError reports
 * the calling thread's last failed EGL call (e.g. a swap on a destroyed surface) and clears it.
 */
public class GlUtil {
    private GlUtil() {
    }

    /** Throws when the last EGL call on this thread failed. */
    public static void checkGlError(String op) {
        int error = EglCore.takeError();
        if (error != 0x3000) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
