package com.android.grafika.gles;

/**
 * Stand-in for grafika's FullFrameRect (draws a texture over the whole viewport, from Google's
 * grafika samples; on no registry). No GL runs on the JVM, so a draw leaves no trace; the texture
 * names come from its {@link Texture2dProgram}.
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

    /** Draws the texture over the viewport. */
    public void drawFrame(int textureId, float[] texMatrix) {
    }

    /** Drops the program (doEglCleanup: delete the GL program too; none exists here). */
    public void release(boolean doEglCleanup) {
        mProgram = null;
    }
}
