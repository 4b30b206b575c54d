package com.android.grafika.gles;

/**
 * Stand-in for grafika's Texture2dProgram (the GL shader program that samples a texture, from
 * Google's grafika samples; on no registry). No GL runs on the JVM, so nothing is compiled: it
 * keeps its type, needs a current context to be made (as a GL program does) and hands out texture
 * names. Draws are counted on the current window by the stand-in {@link EglCore}.
 */
public class Texture2dProgram {
    public enum ProgramType {
        /** Samples an external (SurfaceTexture) texture. */
        TEXTURE_EXT
    }

    private static int sNextTextureId = 1;

    private final ProgramType mProgramType;

    /** Throws without a current EGL context, as creating the GL program would fail. */
    public Texture2dProgram(ProgramType programType) {
        if (!EglCore.hasCurrentContext()) {
            throw new RuntimeException("Unable to create program: no current EGL context");
        }
        mProgramType = programType;
    }

    /** A new texture name, to be fed to a SurfaceTexture. */
    int createTextureObject() {
        synchronized (Texture2dProgram.class) {
            return sNextTextureId++;
        }
    }

    /** Draws the texture, transformed by texMatrix, over the viewport of the current surface. */
    void draw(int textureId, float[] texMatrix) {
        EglCore.recordDraw();
    }

    @Override
    public String toString() {
        return "Texture2dProgram{" + mProgramType + "}";
    }
}
