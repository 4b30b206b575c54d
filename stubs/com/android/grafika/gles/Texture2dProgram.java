package com.android.grafika.gles;

/**
 * Stand-in for grafika's Texture2dProgram (the GL shader program that samples a texture, from
 * Google's grafika samples; on no registry). No GL runs on the JVM, so nothing is compiled: it
 * hands out texture names.
 */
public class Texture2dProgram {
    public enum ProgramType {
        /** Samples an external (SurfaceTexture) texture. */
        TEXTURE_EXT
    }

    private static int sNextTextureId = 1;

    public Texture2dProgram(ProgramType programType) {
    }

    /** A new texture name, to be fed to a SurfaceTexture. */
    int createTextureObject() {
        synchronized (Texture2dProgram.class) {
            return sNextTextureId++;
        }
    }
}
