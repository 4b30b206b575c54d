package com.android.grafika.gles;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for grafika's EglCore (the EGL display/context helper from Google's grafika samples,
 * which apps copy into their sources; it is on no registry). EGL needs a GPU driver, which the JVM
 * under Robolectric does not have, so no renderer is rebuilt here: the class keeps EGL's
 * bookkeeping instead. It makes window surfaces on Surfaces (one live EGL surface per window, as
 * EGL allows), tracks the surface current on each thread, fails the calls that EGL fails (a
 * released core, a destroyed surface), and counts for each window the frames drawn and swapped
 * onto it with the presentation time of the last one. A test reads that through
 * {@link #framesPresented}, {@link #framesDrawn} and {@link #lastPresentationTimeNanos}, keyed by
 * the Surface it handed over (e.g. the encoder surface of a replay recording).
 */
public final class EglCore {
    /** Asks for a config that can render to a video encoder's input surface. */
    public static final int FLAG_RECORDABLE = 0x01;

    private static final int EGL_SUCCESS = 0x3000;
    private static final int EGL_BAD_ALLOC = 0x3003;
    private static final int EGL_BAD_DISPLAY = 0x3008;
    private static final int EGL_BAD_SURFACE = 0x300D;

    private static final Object sLock = new Object();
    private static long sNextHandle = 1;
    /** Windows that have a live EGL surface, across all cores. */
    private static final Map<Object, EGLSurface> sConnected = new IdentityHashMap<>();
    /** Per window: {frames drawn, frames presented, last presentation time}. */
    private static final Map<Object, long[]> sWindowStats = new WeakHashMap<>();
    /** The surface made current on each thread, and its core. */
    private static final ThreadLocal<EGLSurface> sCurrentSurface = new ThreadLocal<>();
    private static final ThreadLocal<EglCore> sCurrentCore = new ThreadLocal<>();
    /** The error of the last failed EGL call on each thread, as eglGetError reports it. */
    private static final ThreadLocal<Integer> sError = new ThreadLocal<>();

    private final int mFlags;
    private boolean mReleased;
    /** Live surfaces of this core and the window each one draws to. */
    private final Map<EGLSurface, Object> mSurfaces = new HashMap<>();
    /** Presentation time set for the next swap of a surface. */
    private final Map<EGLSurface, Long> mPendingTimes = new HashMap<>();

    public EglCore(EGLContext sharedContext, int flags) {
        mFlags = flags;
    }

    /** Makes an EGL window surface on a Surface or SurfaceTexture; throws if EGL would refuse. */
    public EGLSurface createWindowSurface(Object surface) {
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
            throw new RuntimeException("invalid surface: " + surface);
        }
        synchronized (sLock) {
            if (mReleased) {
                throw fail("eglCreateWindowSurface", EGL_BAD_DISPLAY);
            }
            if (sConnected.containsKey(surface)) {
                // The window is already connected to another EGL surface
                throw fail("eglCreateWindowSurface", EGL_BAD_ALLOC);
            }
            EGLSurface eglSurface = newHandle();
            sConnected.put(surface, eglSurface);
            mSurfaces.put(eglSurface, surface);
            return eglSurface;
        }
    }

    /** Makes the surface current for drawing and reading on the calling thread. */
    public void makeCurrent(EGLSurface eglSurface) {
        synchronized (sLock) {
            if (mReleased || !mSurfaces.containsKey(eglSurface)) {
                throw fail("eglMakeCurrent", mReleased ? EGL_BAD_DISPLAY : EGL_BAD_SURFACE);
            }
        }
        sCurrentSurface.set(eglSurface);
        sCurrentCore.set(this);
    }

    /** Presents the surface's frame; false when EGL would fail the swap. */
    public boolean swapBuffers(EGLSurface eglSurface) {
        synchronized (sLock) {
            Object window = mReleased ? null : mSurfaces.get(eglSurface);
            if (window == null) {
                fail("eglSwapBuffers", mReleased ? EGL_BAD_DISPLAY : EGL_BAD_SURFACE);
                return false;
            }
            long[] stats = stats(window);
            stats[1]++;
            Long time = mPendingTimes.remove(eglSurface);
            if (time != null) {
                stats[2] = time;
            }
            return true;
        }
    }

    /** Sets the presentation time of the surface's next frame (eglPresentationTimeANDROID). */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        synchronized (sLock) {
            if (mReleased || !mSurfaces.containsKey(eglSurface)) {
                fail("eglPresentationTimeANDROID", mReleased ? EGL_BAD_DISPLAY : EGL_BAD_SURFACE);
                return;
            }
            mPendingTimes.put(eglSurface, nsecs);
        }
    }

    /** Destroys the EGL surface; the window can then take a new one. */
    public void releaseSurface(EGLSurface eglSurface) {
        synchronized (sLock) {
            if (mReleased) {
                fail("eglDestroySurface", EGL_BAD_DISPLAY);
                return;
            }
            disconnect(eglSurface);
        }
    }

    /** Destroys the context and terminates the display; its surfaces go with it. */
    public void release() {
        synchronized (sLock) {
            if (mReleased) {
                return;
            }
            for (Iterator<EGLSurface> it = mSurfaces.keySet().iterator(); it.hasNext(); ) {
                EGLSurface eglSurface = it.next();
                Object window = mSurfaces.get(eglSurface);
                if (sConnected.get(window) == eglSurface) {
                    sConnected.remove(window);
                }
                it.remove();
            }
            mPendingTimes.clear();
            mReleased = true;
        }
        if (sCurrentCore.get() == this) {
            sCurrentCore.remove();
            sCurrentSurface.remove();
        }
    }

    private void disconnect(EGLSurface eglSurface) {
        Object window = mSurfaces.remove(eglSurface);
        mPendingTimes.remove(eglSurface);
        if (window == null) {
            fail("eglDestroySurface", EGL_BAD_SURFACE);
            return;
        }
        if (sConnected.get(window) == eglSurface) {
            sConnected.remove(window);
        }
        if (sCurrentSurface.get() == eglSurface) {
            sCurrentSurface.remove();
            sCurrentCore.remove();
        }
    }

    /** Records a draw into the surface current on this thread; with none current it goes nowhere. */
    static void recordDraw() {
        EGLSurface current = sCurrentSurface.get();
        EglCore core = sCurrentCore.get();
        if (current == null || core == null) {
            return;
        }
        synchronized (sLock) {
            Object window = core.mReleased ? null : core.mSurfaces.get(current);
            if (window != null) {
                stats(window)[0]++;
            }
        }
    }

    /** True when a live context is current on the calling thread (GL calls need one). */
    static boolean hasCurrentContext() {
        EglCore core = sCurrentCore.get();
        return core != null && !core.mReleased;
    }

    /** Returns and clears the calling thread's EGL error, EGL_SUCCESS when there is none. */
    static int takeError() {
        Integer error = sError.get();
        sError.remove();
        return error == null ? EGL_SUCCESS : error;
    }

    /** Frames swapped onto the window so far, across every EGL surface made on it. */
    public static long framesPresented(Object window) {
        synchronized (sLock) {
            long[] stats = sWindowStats.get(window);
            return stats == null ? 0 : stats[1];
        }
    }

    /** Draw calls made while an EGL surface on the window was current. */
    public static long framesDrawn(Object window) {
        synchronized (sLock) {
            long[] stats = sWindowStats.get(window);
            return stats == null ? 0 : stats[0];
        }
    }

    /** Presentation time of the last frame swapped onto the window, or -1 if none was set. */
    public static long lastPresentationTimeNanos(Object window) {
        synchronized (sLock) {
            long[] stats = sWindowStats.get(window);
            return stats == null ? -1 : stats[2];
        }
    }

    private static long[] stats(Object window) {
        long[] stats = sWindowStats.get(window);
        if (stats == null) {
            stats = new long[] {0, 0, -1};
            sWindowStats.put(window, stats);
        }
        return stats;
    }

    private static RuntimeException fail(String call, int error) {
        sError.set(error);
        return new RuntimeException(call + ": EGL error: 0x" + Integer.toHexString(error));
    }

    /** EGLSurface has only a private constructor taking the native handle; the handles here count up. */
    private static EGLSurface newHandle() {
        try {
            Constructor<EGLSurface> constructor = EGLSurface.class.getDeclaredConstructor(long.class);
            constructor.setAccessible(true);
            return constructor.newInstance(sNextHandle++);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot make an EGLSurface handle", e);
        }
    }

    @Override
    public String toString() {
        return "EglCore{flags=" + mFlags + ", surfaces=" + mSurfaces.size() + ", released=" + mReleased + "}";
    }
}
