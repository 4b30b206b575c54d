package com.android.grafika.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * Stand-in for grafika's WindowSurface (an EGL window surface bound to an EglCore, from Google's
 * grafika samples; on no registry). No EGL runs on the JVM: it works through the stand-in
 * {@link EglCore}, which counts the frames swapped onto the Surface
 * (see {@link EglCore#framesPresented}).
 */
public class WindowSurface {
    private EglCore mEglCore;
    private EGLSurface mEGLSurface;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    /** Makes the EGL surface on the Surface; throws if EGL refuses it. */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    /** Throws when the surface or its core is gone. */
    public void makeCurrent() {
        // EglCore.makeCurrent has an empty body in this stub, so nothing throws here. In grafika,
        // a failed eglMakeCurrent throws.
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }

    /** Destroys the EGL surface but keeps the Surface, to be made again by {@link #recreate}. */
    public void releaseEglSurface() {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = null;
    }

    /** Makes a new EGL surface on the same Surface with another core (after releaseEglSurface). */
    public void recreate(EglCore newEglCore) {
        mEglCore = newEglCore;
        mEGLSurface = newEglCore.createWindowSurface(mSurface);
    }

    /** Destroys the EGL surface; the Surface itself is released only if this object owns it. */
    public void release() {
        if (mEGLSurface != null) {
            mEglCore.releaseSurface(mEGLSurface);
            mEGLSurface = null;
        }
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }
}
