package com.android.grafika.gles;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for grafika's EglCore (the EGL display/context helper from Google's grafika samples,
 * which apps copy into their sources; it is on no registry). EGL needs a GPU driver, which the JVM
 * under Robolectric does not have, so no renderer is rebuilt here: the class keeps EGL's
 * bookkeeping instead. It makes window surfaces on Surfaces, refusing a window that already has a
 * live EGL surface (as Android refuses it), and counts the frames swapped onto each window. A test
 * reads that through {@link #framesPresented}, keyed by the Surface it handed over (e.g. the
 * encoder surface of a replay recording).
 */
public final class EglCore {
    /** Asks for a config that can render to a video encoder's input surface. */
    public static final int FLAG_RECORDABLE = 0x01;

    private static final Object sLock = new Object();
    private static long sNextHandle = 1;
    /** Windows that have a live EGL surface, across all cores. */
    private static final Map<Object, EGLSurface> sConnected = new IdentityHashMap<>();
    /** Per window: frames presented. */
    private static final Map<Object, Long> sPresented = new WeakHashMap<>();

    /** Live surfaces of this core and the window each one draws to. */
    private final Map<EGLSurface, Object> mSurfaces = new HashMap<>();

    /**
     * sharedContext and flags are ignored in this stub. grafika's EglCore uses them to set up the
     * EGL display and context, and throws if EGL cannot be set up.
     */
    public EglCore(EGLContext sharedContext, int flags) {
    }

    /** Makes an EGL window surface on a Surface or SurfaceTexture; throws if EGL would refuse. */
    public EGLSurface createWindowSurface(Object surface) {
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
            throw new RuntimeException("invalid surface: " + surface);
        }
        synchronized (sLock) {
            if (sConnected.containsKey(surface)) {
                // The window is already connected to another EGL surface
                throw new RuntimeException("eglCreateWindowSurface: EGL error: 0x3003");
            }
            EGLSurface eglSurface = newHandle();
            sConnected.put(surface, eglSurface);
            mSurfaces.put(eglSurface, surface);
            return eglSurface;
        }
    }

    /** Makes the surface current for drawing and reading on the calling thread. */
    public void makeCurrent(EGLSurface eglSurface) {
    }

    /** Presents the surface's frame; false when the surface is gone. */
    public boolean swapBuffers(EGLSurface eglSurface) {
        synchronized (sLock) {
            Object window = mSurfaces.get(eglSurface);
            if (window != null) {
                sPresented.merge(window, 1L, Long::sum);
            }
            return window != null;
        }
    }

    /** Sets the presentation time of the surface's next frame (eglPresentationTimeANDROID). */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
    }

    /** Destroys the EGL surface; the window can then take a new one. */
    public void releaseSurface(EGLSurface eglSurface) {
        synchronized (sLock) {
            Object window = mSurfaces.remove(eglSurface);
            if (window != null && sConnected.get(window) == eglSurface) {
                sConnected.remove(window);
            }
        }
    }

    /** Destroys the context and terminates the display; its surfaces go with it. */
    public void release() {
        synchronized (sLock) {
            for (EGLSurface eglSurface : mSurfaces.keySet().toArray(new EGLSurface[0])) {
                releaseSurface(eglSurface);
            }
        }
    }

    /** Frames swapped onto the window so far, across every EGL surface made on it. */
    public static long framesPresented(Object window) {
        synchronized (sLock) {
            return sPresented.getOrDefault(window, 0L);
        }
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
}
