package com.lanravo.util.music;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanravo.util.ContraUtils;

import javax.inject.Inject;

/**
 * Exposes audio controls for users of the SDK.
 */
public class LanravoAudio {

    ///////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////

    @Inject @NonNull Context mContext;

    ///////////////////////////////////////////////
    // API
    ///////////////////////////////////////////////

    /**
     * Get the Music volume for LanravoAudioController to share across the SDK
     *
     * @return Float the float representation of the Music volume
     */
    public static float getLanravoMusicVolume () {
        // Each static call builds a fresh instance; mContext is set only by injection, so here it
        // is null unless something injects it.
        float volume =  LanravoAudio.createLanravoAudio().getLanravoMusicVolumeWithContext();
        ContraUtils.log("LanravoAudio", "d", "LanravoAudio.java getLanravoMusicVolume with volume " + volume);
        return volume;
    }

    /**
     * A null context surfaces as NullPointerException from the controller or its preferences,
     * which is treated as being outside the Lanravo lifecycle.
     */
    private float getLanravoMusicVolumeWithContext () {
        try {
            return  LanravoAudioController.getInstance(mContext).getLanravoMusicVolume();
        } catch (NullPointerException e) {
            // protecting against calls outside of the Lanravo lifecycle
            ContraUtils.log("LanravoAudio", "d", "LanravoAudio.java attempt to call getLanravoMusicVolumeWithContext outside of Lanravo lifecycle");
        } catch (Throwable ignored) { }
        // The fallback volume is 0.5 on a 0 to 1 scale when the stored value cannot be read.
        return .5f;
    }

    /**
     * Sets the Music volume for LanravoAudioController to use within the SDK
     *
     * @param volume is a float between 0 and 1
     */
    public static void setLanravoMusicVolume (float volume) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudio.java setLanravoMusicVolume with volume " + volume);
        LanravoAudio.createLanravoAudio().setLanravoMusicVolumeWithContext(volume);
    }

    /**
     * Unlike the getters, only NullPointerException is caught, so other failures reach the caller.
     */
    private void setLanravoMusicVolumeWithContext (float volume) {
        try {
            LanravoAudioController.getInstance(mContext).setLanravoMusicVolume(volume);
        } catch (NullPointerException e) {
            // protecting against calls outside of the Lanravo lifecycle
            ContraUtils.log("LanravoAudio", "d", "LanravoAudio.java attempt to call setLanravoMusicVolumeWithContext outside of Lanravo lifecycle");
        }
    }
    /**
     * Get the SFX volume for LanravoAudioController to share across the SDK
     *
     * @return Float the float representation of the SFX volume
     */
    public static float getSFXVolume() {
        float volume = LanravoAudio.createLanravoAudio().getSFXVolumeWithContext();
        ContraUtils.log("LanravoAudio", "d", "LanravoAudio.java getSFXVolume with volume " + volume);
        return volume;
    }

    /**
     * Same fallback rules as the music getter: null context or any other error gives 0.5.
     */
    private float getSFXVolumeWithContext() {
        try {
            return LanravoAudioController.getInstance(mContext).getSFXVolume();
        } catch (NullPointerException e) {
            // protecting against calls outside of the Lanravo lifecycle
            ContraUtils.log("LanravoAudio", "d", "LanravoAudio.java attempt to call getSFXVolumeWithContext outside of Lanravo lifecycle");
        } catch (Throwable ignored) { }
        return .5f;
    }

    /**
     * Sets the SFX volume for LanravoAudioController to use within the SDK
     *
     * @param volume is a float between 0 and 1
     */
    public static void setSFXVolume (float volume) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudio.java setSFXVolume with volume " + volume);
        LanravoAudio.createLanravoAudio().setSFXVolumeWithContext(volume);
    }

    /**
     * Setting only stores the SFX volume; a sound already playing keeps its volume.
     */
    private void setSFXVolumeWithContext (float volume) {
        try {
            LanravoAudioController.getInstance(mContext).setSFXVolume(volume);
        } catch (NullPointerException e) {
            // protecting against calls outside of the Lanravo lifecycle
            ContraUtils.log("LanravoAudio", "d", "LanravoAudio.java attempt to call setSFXVolumeWithContext outside of Lanravo lifecycle");
        }
    }

    /**
     * Sets the name of the Background Music for LanravoAudioController to use
     *
     * @param musicFileName - the name of the music file located in the project
     *                      as an asset (file storage)
     */
    public static void setLanravoBackgroundMusic (String musicFileName) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudio.java setLanravoBackgroundMusic with name: " + musicFileName);
        // Only records the name; it takes effect the next time background music starts with no
        // player already held.
        LanravoAudioController.setLanravoBackgroundMusic(musicFileName);
    }
    /**
     * Sets the resource ID of the Background Music for LanravoAudioController to use
     *
     * @param resourceID - the resourceID of the music resource file located in the project
     *                     as a resource
     */
    public static void setLanravoBackgroundMusic (int resourceID) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudio.java setLanravoBackgroundMusic with resource ID: " + resourceID);
		// The ID is recorded, though playback currently picks music only from an assets file name.
		LanravoAudioController.setLanravoBackgroundMusic(resourceID);
	}

    private static LanravoAudio createLanravoAudio () {
        return new LanravoAudio();
    }
}
