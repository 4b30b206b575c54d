/*
 * Robolectric tests of LanravoAudioController and the static LanravoAudio calls. They cover
 * background music looping and volume, recovery after a music asset fails to open, the win sound's
 * volume, and the fallbacks LanravoAudio uses before a controller exists. setUp gives each test
 * the same starting statics. backgroundPlayer reaches the live player through two private fields,
 * so assertions see exactly what the controller holds.
 */
package com.lanravo.util.music;

import android.app.Application;
import android.media.MediaPlayer;

import com.lanravo.R;
import com.lanravo.TestStatics;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lobby music, the win sound, volumes and the public LanravoAudio calls. */
@RunWith(RobolectricTestRunner.class)
public class LanravoAudioTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestStatics.reset();
        set(LanravoAudioController.class, null, "sfxResID", 0);
        // Every data source gets a 2000 ms duration and no preparation delay, so the shadow player
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void lobbyMusicLoopsAndFollowsVolume() throws Exception {
        // The volume is stored before playback starts, so the new player picks up 0.4 when it is
        // created.
        LanravoUserPreferences.instance(app).setLanravoMusicVolume(0.4f);
        LanravoAudio.setLanravoBackgroundMusic("host_music.wav");   // the host's asset
        LanravoAudioController controller = LanravoAudioController.getInstance(app);
        controller.playLanravoBackgroundMusic(app);

        MediaPlayer player = backgroundPlayer();
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertTrue(player.isLooping());
        assertEquals(0.4f, shadow.getLeftVolume(), 0f);

        // Changing the volume mid-play must reach the live player and also the value LanravoAudio
        // reads back.
        controller.updateLanravoMusicVolume(0.7f);
        assertEquals(0.7f, shadow.getLeftVolume(), 0f);
        assertEquals(0.7f, LanravoAudio.getLanravoMusicVolume(), 0f);
        // The controller exists at this point, so the setter is kept. Contrast
        // publicCallsBeforeTheSdkRanFallBack.
        LanravoAudio.setSFXVolume(0.2f);
        assertEquals(0.2f, LanravoUserPreferences.instance(app).getSFXVolume(), 0f);

        controller.stopLanravoBackgroundMusic();
        // END is the shadow's state after release, so stopping frees the player as well as halting
        // it.
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        assertNull(backgroundPlayer());
    }

    @Test
    public void aMusicAssetThatFailsToOpenLeavesNoPlayerSoTheNextOnePlays() throws Exception {
        LanravoAudioController controller = LanravoAudioController.getInstance(app);
        LanravoAudio.setLanravoBackgroundMusic("no_such_music.wav");
        // The first play meets an asset that cannot be opened.
        controller.playLanravoBackgroundMusic(app);
        LanravoAudio.setLanravoBackgroundMusic("host_music.wav");
        // The second play only starts if the failed attempt left the field empty instead of
        // holding a broken player.
        controller.playLanravoBackgroundMusic(app);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(backgroundPlayer()).getState());
    }

    @Test
    public void winSoundPlaysAtSfxVolume() {
        LanravoUserPreferences.instance(app).setSFXVolume(0.3f);
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // The sound's player sits in no field reachable here, so the create listener captures the
        // shadow of the next MediaPlayer made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        LanravoAudioController.setSFXSound(R.raw.music_lobby_loop_skz);
        LanravoAudioController.getInstance(app).playSFXSound(app);

        assertEquals(ShadowMediaPlayer.State.STARTED, created[0].getState());
        assertEquals(R.raw.music_lobby_loop_skz, created[0].getSourceResId());
        assertEquals(0.3f, created[0].getLeftVolume(), 0f);
    }

    @Test
    public void publicCallsBeforeTheSdkRanFallBack() {
        // No controller yet: LanravoAudio has no context, gives 0.5 and drops the setter.
        LanravoAudio.setLanravoMusicVolume(0.9f);
        assertEquals(0.5f, LanravoAudio.getLanravoMusicVolume(), 0f);
        // The preference still holds 1, which shows the dropped setter wrote nothing.
        assertEquals(1f, LanravoUserPreferences.instance(app).getLanravoMusicVolume(), 0f);
    }

    private MediaPlayer backgroundPlayer() throws Exception {
        Field engine = LanravoAudioController.class.getDeclaredField("audioEngine");
        engine.setAccessible(true);
        Field player = AudioEngine.class.getDeclaredField("backgroundMusicPlayer");
        player.setAccessible(true);
        // audioEngine is a static field, read with a null target, and backgroundMusicPlayer is
        // then read from that engine.
        return (MediaPlayer) player.get(engine.get(null));
    }

    /**
     * A null target sets a static field, as setUp does for sfxResID.
     */
    static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
