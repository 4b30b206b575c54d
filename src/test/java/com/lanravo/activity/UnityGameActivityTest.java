/*
 * Robolectric tests of UnityGameActivity hosting a Unity player. The activity puts its own holder
 * into the player's SurfaceView, so the game draws into an offscreen surface. The GL thread then
 * copies each frame to the window and, while a replay started through ReplayUtil runs, every
 * second frame to the encoder. Frames are driven by posting the holder's frame listener onto the
 * activity's GL handler. Further tests cover recording requested by a new intent after the surface
 * exists, and the release of the receiver and GL thread on destroy.
 */
package com.lanravo.activity;

import static com.lanravo.util.GameHostingTest.field;
import static com.lanravo.util.GameHostingTest.idleGl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.grafika.gles.EglCore;
import com.google.gson.Gson;
import com.lanravo.TestStatics;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ReplayUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The Unity player hosted by UnityGameActivity, its frames shown and recorded for a replay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UnityGameActivityTest {

    @Test
    public void unityFramesAreShownAndRecordedUntilTheReplayStops() throws Exception {
        TestStatics.reset();
        Activity sdk = Robolectric.buildActivity(Activity.class).setup().get();
        Gson gson = new Gson();
        LanravoPreferences.instance(sdk).updateSettings(
                gson.fromJson("[{key:'replay.beta.enabled',value:'true'}]", SettingCell[].class));
        Match match = gson.fromJson("{id:'m3'}", Match.class);
        Tournament tournament = new Tournament();
        LanravoContext.setCurrentMatch(match, tournament);
        ReplayUtil.startReplay(sdk, match, tournament);
        // The encoder's input surface, read from ReplayUtil's private static field so that
        // presented frames can be counted.
        Surface encoder = ReflectionHelpers.getStaticField(ReplayUtil.class, "sSurface");

        // The RECORD_REPLAY extra asks this activity to record frames for the replay.
        UnityGameActivity game = Robolectric.buildActivity(UnityGameActivity.class,
                new Intent().putExtra("com.lanravo.sdk.RECORD_REPLAY", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The Unity player's SurfaceView now answers through the SDK's holder
        SurfaceView playerView = (SurfaceView) field(game, "mSurfaceView");
        SurfaceHolder holder = (SurfaceHolder) field(game, "mSurfaceHolder");
        // The activity's holder has replaced the SurfaceView's own, while the SurfaceView's
        // original surface remains the window.
        assertEquals(holder, field(playerView, "mSurfaceHolder"));
        Surface window = (Surface) field(playerView, "mSurface");
        ((SurfaceHolder.Callback) holder).surfaceCreated(holder);
        ((SurfaceHolder.Callback) holder).surfaceChanged(holder, 0, 1080, 1920);
        // The GL looper is idled first, then the main looper, so the work queued by the surface
        // callbacks has run before any frames are sent.
        idleGl(game);
        shadowOf(Looper.getMainLooper()).idle();

        // The game draws offscreen; each frame is copied to the window, every second one recorded
        Surface offscreen = holder.getSurface();
        assertNotNull(offscreen);
        // The game's surface must be distinct from the window, otherwise nothing would be copied.
        assertNotSame(window, offscreen);
        // For a 1080x1920 surface the expected recording height is 1280, not the window's height.
        assertEquals(1280, field(game, "mVideoHeight"));
        frames(game, holder, 4);
        assertEquals(4, EglCore.framesPresented(window));
        // Four frames reach the window, but only every other one reaches the encoder.
        assertEquals(2, EglCore.framesPresented(encoder));

        ReplayUtil.stopReplay();
        // After the stop, two more frames raise the window count to 6, while the encoder count
        // stays at 2.
        frames(game, holder, 2);
        assertEquals(6, EglCore.framesPresented(window));
        assertEquals(2, EglCore.framesPresented(encoder));
    }

    @Test
    public void recordingAskedForWhileTheSurfaceLivesSurvivesASizeChange() throws Exception {
        TestStatics.reset();
        // Built without the RECORD_REPLAY extra, so recording is requested only later, by
        // newIntent, once the surface exists.
        ActivityController<UnityGameActivity> controller = Robolectric.buildActivity(UnityGameActivity.class).setup();
        UnityGameActivity game = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceHolder holder = (SurfaceHolder) field(game, "mSurfaceHolder");
        ((SurfaceHolder.Callback) holder).surfaceCreated(holder);
        controller.newIntent(new Intent().putExtra("com.lanravo.sdk.RECORD_REPLAY", true));
        ((SurfaceHolder.Callback) holder).surfaceChanged(holder, 0, 1920, 1080);
        idleGl(game);
    }

    @Test
    public void aDestroyedGameLetsGoOfItsReceiverAndGlThread() throws Exception {
        TestStatics.reset();
        ActivityController<UnityGameActivity> controller = Robolectric.buildActivity(UnityGameActivity.class,
                new Intent().putExtra("com.lanravo.sdk.RECORD_REPLAY", true)).setup();
        UnityGameActivity game = controller.get();
        // Captured before destroy so the GL thread behind mHandler's looper can be joined
        // afterwards.
        Thread gl = ((Handler) field(game, "mHandler")).getLooper().getThread();
        controller.pause().stop().destroy();
        gl.join(2000);
        assertFalse(gl.isAlive());
        // LocalBroadcastManager's private receiver map shows whether destroy unregistered the
        // activity's receiver.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(game), "mReceivers");
        assertFalse(receivers.containsKey(game.mBroadcastReceiver));
    }

    /**
     * The holder itself is the frame listener; its callback is posted count times to the GL
     * handler, and the looper is then idled so the callbacks run in order.
     */
    private static void frames(UnityGameActivity game, SurfaceHolder holder, int count) throws Exception {
        SurfaceTexture texture = (SurfaceTexture) field(game, "mSurfaceTexture");
        Handler gl = (Handler) field(game, "mHandler");
        for (int i = 0; i < count; i++) {
            gl.post(() -> ((SurfaceTexture.OnFrameAvailableListener) holder).onFrameAvailable(texture));
        }
        idleGl(game);
    }
}
