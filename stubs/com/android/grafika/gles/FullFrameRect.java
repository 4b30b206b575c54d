package com.android.grafika.gles;

/**
 * Stand-in for grafika's FullFrameRect (draws a texture over the whole viewport, from Google's
 * grafika samples; on no registry). No GL runs on the JVM: drawing goes to the stand-in
 * {@link Texture2dProgram}, and the draws are counted on the current window by {@link EglCore}
 * (see {@link EglCore#framesDrawn}).
 */
public class FullFrameRect {
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /** Creates an external texture for a SurfaceTexture and returns its name. */
    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    /** Draws the texture over the viewport; throws once released, as the real one does. */
    public void drawFrame(int textureId, float[] texMatrix) {
        if (mProgram == null) {
            throw new IllegalStateException("FullFrameRect was released");
        }
        mProgram.draw(textureId, texMatrix);
    }

    /**
     * Drops the program. doEglCleanup asks to delete the GL program too (false when the context
     * may already be gone); no GL program exists here, so both drop the reference.
     */
    public void release(boolean doEglCleanup) {
        mProgram = null;
    }
}
