package com.lanravo.util.music;

import android.content.Context;

import com.lanravo.R;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

/**
 * There should only be one AudioEngine at a time, even though SDK users can create as many instances of
 * LanravoAudio as they'd like. These calls are protected so they can only be accessed via LanravoAudioController.
 * In this way all audio in the SDK is kept consistent throughout.
 */
public class LanravoAudioController {
    private static AudioEngine audioEngine;
    protected static volatile LanravoAudioController instance;
    protected static LanravoUserPreferences prefs;

    private static int backgroundMusicResID = R.raw.music_lobby_loop_skz;
    /**
     * Zero means no resource was set by the user.
     */
    private static int newMusicRID; // Use only if a user sets the music resource ID with LanravoAudio.setLanravoBackgroundMusic
    private static String newMusicFileName; // Use only if a user sets the music file name with LanravoAudio.setLanravoBackgroundMusic
    private static int sfxResID; // Set with setSFXSound

    /**
     * The first context passed creates the engine and preferences; later contexts are ignored.
     */
    public static LanravoAudioController getInstance (Context context) {
        if (instance == null) {
            // Double-checked lazy init ensures one AudioEngine across all LanravoAudio callers.
            synchronized (LanravoAudioController.class) {
                if (instance == null) {
                    audioEngine = new AudioEngine();
                    prefs = LanravoUserPreferences.instance(context);
                    instance = new LanravoAudioController();
                }
            }
        }
        return instance;
    }

    protected static void setLanravoBackgroundMusic (String maybeFileName) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java setLanravoBackgroundMusic with name: " + maybeFileName);
        newMusicFileName = maybeFileName;
    }

    protected static void setLanravoBackgroundMusic (int maybeRID) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java setLanravoBackgroundMusic with resource ID: " + maybeRID);
        newMusicRID = maybeRID;
    }

    public void playLanravoBackgroundMusic (Context context) {
        // The default lobby loop when no user resource ID was set, else the user's one.
        if (newMusicRID == 0) {
            backgroundMusicResID = R.raw.music_lobby_loop_skz;
        } else {
            backgroundMusicResID = newMusicRID;
        }
        // A null newMusicFileName means no music plays, since the engine only reads from assets.
        audioEngine.playLanravoBackgroundMusic(context, newMusicFileName, backgroundMusicResID);
    }

    public void stopLanravoBackgroundMusic () {
        audioEngine.stopLanravoBackgroundMusic();
    }

    public static void setSFXSound (int SFXResID) {
        sfxResID = SFXResID;
    }

    /**
     * With no setSFXSound call, sfxResID is 0, which is passed to MediaPlayer.create as is.
     */
    public void playSFXSound (Context context) {
        audioEngine.playSFXSound(context, sfxResID);
    }

    protected float getLanravoMusicVolume () {
        float volume = prefs.getLanravoMusicVolume();
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java getLanravoMusicVolume with volume " + volume);
        return volume;
    }

    public void setLanravoMusicVolume (float volume) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java setLanravoMusicVolume with volume " + volume);
        prefs.setLanravoMusicVolume(volume);
    }

    public void updateLanravoMusicVolume (float volume) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java updateLanravoMusicVolume with volume " + volume);
        // The live player is updated before the value is stored, so both stay in step when the
        // player is playing.
        audioEngine.updateLanravoMusicVolume(volume);
        setLanravoMusicVolume(volume);
    }

    public void updateSFXVolume (float volume) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java updateSFXVolume with volume " + volume);
        audioEngine.updateSFXVolume(volume);
        setSFXVolume(volume);
    }

    protected float getSFXVolume () {
        float volume = prefs.getSFXVolume();
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java getSFXVolume with volume " + volume);
        return volume;
    }

    public void setSFXVolume (float volume) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java setSFXVolume with volume " + volume);
        prefs.setSFXVolume(volume);
    }
}
