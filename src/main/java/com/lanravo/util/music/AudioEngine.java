package com.lanravo.util.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lanravo.util.ContraUtils;

import java.io.IOException;

/**
 * There should only be one AudioEngine at a time, even though SDK users can create as many instances of
 * LanravoAudio as they'd like. These calls are protected so they can only be accessed via LanravoAudioController.
 * In this way all audio in the SDK is kept consistent throughout.
 */
public class AudioEngine {
	private MediaPlayer backgroundMusicPlayer;
	private MediaPlayer sfxMusicPlayer;

	protected void playLanravoBackgroundMusic (Context context, String maybeAssetsFileName, int maybeRID) {
		ContraUtils.log("LanravoAudio", "d", "AudioEngine.java playLanravoBackgroundMusic file name and resID fields are: " + maybeAssetsFileName + " and " + maybeRID);
		// Music starts only when an assets file name is given on API 24 or later; the resource ID
		// is logged but never used to build a player here.
		if (maybeAssetsFileName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// A failed init releases and nulls backgroundMusicPlayer, so a later call tries again.
			if (!initLanravoBackgroundMusicFromAssets(context, maybeAssetsFileName)) {
				ContraUtils.log("LanravoAudio", "d", "AudioEngine.java playLanravoBackgroundMusic " +
						"was not able to create music player with assets file, no music will play.");
			} else {
				ContraUtils.log("LanravoAudio", "d", "AudioEngine.java playLanravoBackgroundMusic " +
						"created music player with assets file.");
				startPlaying(context);
			}
		} else {
			ContraUtils.log("LanravoAudio", "d", "AudioEngine.java playLanravoBackgroundMusic no " +
					"assets file given, or version is incompatible. No music will play.");
		}
	}

	/**
	 * @returns True if background music player was created, or already exists, False otherwise.
	 */
	@RequiresApi(api = Build.VERSION_CODES.N)
	private boolean initLanravoBackgroundMusicFromAssets(Context context, String assetsFileName) {
		// An existing player is reused as is, so a new file name has no effect until
		// stopLanravoBackgroundMusic releases and nulls it.
		if (backgroundMusicPlayer == null) {
			backgroundMusicPlayer = new MediaPlayer();

			AssetManager assetManager = context.getAssets();
			// The descriptor is closed on leaving the block; prepare() is synchronous, so the
			// player is ready before start is called.
			try (AssetFileDescriptor afd = assetManager.openFd(assetsFileName)) {
				ContraUtils.log("LanravoAudio", "d", "init lanravo background music");
				backgroundMusicPlayer.setDataSource(afd);
				backgroundMusicPlayer.prepare();
			} catch (IOException e) {
				ContraUtils.log("LanravoAudio", "d", "AudioEngine.java initLanravoBackgroundMusicFromAssets error reading file from assets");
				backgroundMusicPlayer.release();
				backgroundMusicPlayer = null;
				return false;
			}
		}
		return true;
	}

	private void startPlaying(Context context) {
		ContraUtils.log("LanravoAudio", "d", "Start background music");
		// Volume is read from stored preferences each time playback starts, so the last saved
		// music volume applies.
		float volume = LanravoAudioController.getInstance(context).getLanravoMusicVolume();

		backgroundMusicPlayer.setLooping(true);
		backgroundMusicPlayer.setVolume(volume, volume);
		backgroundMusicPlayer.start();
	}

	protected void updateLanravoMusicVolume(float volume) {
		ContraUtils.log("LanravoAudio", "d", "LanravoAudio updating music volume to be " + volume);
		if (backgroundMusicPlayer != null) {
			// Volume changes only reach a player that is playing; a paused or finished player
			// keeps its old volume.
			if (backgroundMusicPlayer.isPlaying()) {
				backgroundMusicPlayer.setVolume(volume, volume);
			} else {
				ContraUtils.log("LanravoAudio", "d", "background player isn't playing, not updating volume");
			}
		} else {
			ContraUtils.log("LanravoAudio", "d", "background player is null, not updating volume");
		}
	}

	protected void updateSFXVolume(float volume) {
		ContraUtils.log("LanravoAudio", "d", "LanravoAudio updating sfx volume to be " + volume);
		// sfxMusicPlayer is nulled right after each start, so this branch normally sees null and
		// only the stored value changes.
		if (sfxMusicPlayer != null) {
			if (sfxMusicPlayer.isPlaying()) {
				sfxMusicPlayer.setVolume(volume, volume);
			} else {
				ContraUtils.log("LanravoAudio", "d", "sfx player isn't playing, not updating volume");
			}
		} else {
			ContraUtils.log("LanravoAudio", "d", "sfx player is null, not updating volume");
		}
	}

	protected void stopLanravoBackgroundMusic() {
		ContraUtils.log("LanravoAudio", "d", "Stop background music");
		if (backgroundMusicPlayer != null) {
			// Release and null together let the next play call build a fresh player from the
			// current file name.
			backgroundMusicPlayer.stop();
			backgroundMusicPlayer.release();
			backgroundMusicPlayer = null;
		}
	}

	protected void playSFXSound(Context context, int sfxSoundFileResID) {
		ContraUtils.log("LanravoAudio", "d", "Play SFX sounds");
		float volume = LanravoAudioController.getInstance(context).getSFXVolume();

		// A new player is created per sound, so overlapping effects each get their own player.
		sfxMusicPlayer = MediaPlayer.create(context, sfxSoundFileResID);
		sfxMusicPlayer.setVolume(volume, volume);
		sfxMusicPlayer.start();

		// Each effect player frees itself when playback completes; the field is cleared so this
		// engine never keeps a reference to it.
		sfxMusicPlayer.setOnCompletionListener(MediaPlayer::release);
		sfxMusicPlayer = null;
	}
}
