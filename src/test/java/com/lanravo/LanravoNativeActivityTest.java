/*
 * Robolectric tests of LanravoNativeActivity as the native game host. With the replay setting on
 * and a replay started, each frame drawn into the activity's offscreen surface is copied to the
 * window, and every second frame goes to the encoder surface that ReplayUtil owns, until the
 * replay stops. Frames are driven by posting the SurfaceTexture listener onto the activity's GL
 * handler and then idling that looper. ShadowNativeActivity stands in for NativeActivity, so no
 * native library loads, and it records the surfaces the native side is given.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.grafika.gles.EglCore;
import com.google.gson.Gson;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ReplayUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The native game host: ReplayUtil hands the encoder surface over, frames reach it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LanravoNativeActivityTest.ShadowNativeActivity.class)
public class LanravoNativeActivityTest {
    private static final Gson GSON = new Gson();
    private Activity sdkActivity;
    private Match match;
    private Tournament tournament;

    @Before
    public void setUp() {
        // Clears the process-wide singletons so that preferences and broadcast receivers from an
        // earlier test don't leak in.
        TestStatics.reset();
        sdkActivity = Robolectric.buildActivity(Activity.class).setup().get();
        match = GSON.fromJson("{id:'m7'}", Match.class);
        tournament = new Tournament();
    }

    /**
     * Stores replay.beta.enabled as a one-cell settings update; the recording checks below follow
     * this value.
     */
    private void replaysOn(boolean on) {
        LanravoPreferences.instance(sdkActivity).updateSettings(GSON.fromJson(
                "[{key:'replay.beta.enabled',value:'" + on + "'}]", SettingCell[].class));
    }

    @Test
    public void replayRecordsEveryOtherNativeFrameUntilStopped() {
        replaysOn(true);
        ReplayUtil.startReplay(sdkActivity, match, tournament);
        // Read from ReplayUtil's private static field so that frames presented to the encoder can
        // be counted.
        Surface encoder = ReflectionHelpers.getStaticField(ReplayUtil.class, "sSurface");

        // The game's activity comes up; its window surface appears before the hand-over runs.
        ActivityController<LanravoNativeActivity> controller =
                Robolectric.buildActivity(LanravoNativeActivity.class).create().start().resume();
        LanravoNativeActivity game = controller.get();
        final Surface window = new Surface(new SurfaceTexture(0));
        // A dynamic-proxy holder: getSurface returns the window surface and every other method
        // returns null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> "getSurface".equals(m.getName()) ? window : null);
        // The surface is created and sized before the activity is visible, and the GL looper is
        // idled so the work these callbacks queue actually runs.
        game.surfaceCreated(holder);
        game.surfaceChanged(holder, 0, 1080, 1920);
        idleGl(game);
        // Becoming visible and idling the main looper lets the hand-over run; the GL looper is
        // then idled again for whatever it queued.
        controller.visible();
        shadowOf(Looper.getMainLooper()).idle();
        idleGl(game);

        assertTrue(game.mIsRecording);
        // The window is 1080x1920, but the expected recording height is 1280, so the encoder is
        // not sized to the window.
        assertEquals(1280, game.mVideoHeight);
        // The native side is told of its surface once, when the offscreen one exists
        assertEquals(Arrays.asList(game.mSurface), ((ShadowNativeActivity) Shadow.extract(game)).created);

        // All four frames reach the window, but only every other one reaches the encoder, giving
        // counts of 4 and 2.
        frames(game, 4);
        assertEquals(4, EglCore.framesPresented(window));
        assertEquals(2, EglCore.framesPresented(encoder));

        ReplayUtil.stopReplay();
        assertFalse(game.mIsRecording);
        // Two more frames raise the window count to 4 + 2 = 6, while the encoder count stays at 2.
        frames(game, 2);
        assertEquals(6, EglCore.framesPresented(window));
        assertEquals(2, EglCore.framesPresented(encoder));
    }

    @Test
    public void aDestroyedGameLetsGoOfItsReceiverAndGlThread() throws Exception {
        ActivityController<LanravoNativeActivity> controller = Robolectric.buildActivity(LanravoNativeActivity.class).setup();
        LanravoNativeActivity game = controller.get();
        // Captured before destroy so the GL thread behind mHandler's looper can be joined
        // afterwards.
        Thread gl = game.mHandler.getLooper().getThread();
        controller.pause().stop().destroy();
        // A thread still alive after two seconds means destroy did not end the GL looper.
        gl.join(2000);
        assertFalse(gl.isAlive());
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(game), "mReceivers");
        assertFalse(receivers.containsKey(game.mBroadcastReceiver));
    }

    @Test
    public void recordingNeedsTheServerSettingAndARunningRecordingOfThatMatch() {
        replaysOn(false);
        assertFalse(ReplayUtil.isReplayRecordingEnabled(sdkActivity, match, tournament));
        replaysOn(true);
        assertTrue(ReplayUtil.isReplayRecordingEnabled(sdkActivity, match, tournament));
        assertFalse(ReplayUtil.isReplayRecordingEnabled(sdkActivity, null, tournament));
        // With the trailing true, a running replay of that same match is also needed: m8 is
        // refused while m7 records, and m7 is refused after stopReplay.
        assertFalse(ReplayUtil.isReplayRecordingEnabled(sdkActivity, match, tournament, true));
        ReplayUtil.startReplay(sdkActivity, match, tournament);
        assertTrue(ReplayUtil.isReplayRecordingEnabled(sdkActivity, match, tournament, true));
        assertFalse(ReplayUtil.isReplayRecordingEnabled(sdkActivity, GSON.fromJson("{id:'m8'}", Match.class), tournament, true));
        ReplayUtil.stopReplay();
        assertFalse(ReplayUtil.isReplayRecordingEnabled(sdkActivity, match, tournament, true));
    }

    private static void frames(LanravoNativeActivity game, int count) {
        for (int i = 0; i < count; i++) {
            // Each post runs the frame listener on the GL thread as the SurfaceTexture would;
            // nothing runs until the looper is idled.
            game.mHandler.post(() -> game.mSurfaceTextureListener.onFrameAvailable(game.mSurfaceTexture));
        }
        idleGl(game);
    }

    private static void idleGl(LanravoNativeActivity game) {
        shadowOf(game.mHandler.getLooper()).idle();
    }

    /**
     * NativeActivity.onCreate loads the game's native library through the platform's dex class
     * loader, which the JVM has not: here it does the Activity part only (there is no native code).
     */
    @Implements(NativeActivity.class)
    public static class ShadowNativeActivity extends ShadowActivity {
        @RealObject
        private NativeActivity realActivity;

        /** The surfaces the native side was given by surfaceCreated, in order. */
        final List<Surface> created = new ArrayList<>();

        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
            // Runs only Activity.onCreate, skipping NativeActivity's body, which would load the
            // native library.
            reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        }

        @Implementation
        public void surfaceCreated(SurfaceHolder holder) {
            // Records the surface instead of handing it to native code, so the test can assert
            // what the native side received.
            created.add(holder.getSurface());
        }
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
