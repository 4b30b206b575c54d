package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.WindowSurface;
import com.google.gson.Gson;
import com.lanravo.LanravoActivity;
import com.lanravo.LanravoNativeActivityTest;
import com.lanravo.TestStatics;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A game's view hosted by each base activity: moved onto the "lanravo" virtual display,
 * its frames copied to the window (and to a replay's encoder), input forwarded to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = LanravoNativeActivityTest.ShadowNativeActivity.class)
public class GameHostingTest {
    /**
     * The three base activities a game can extend. The replay tests run each of them in turn.
     */
    private static final List<Class<? extends Activity>> GAMES =
            Arrays.asList(BaseGame.class, CordovaGame.class, NativeGame.class);
    private Surface window;

    @Before
    public void setUp() {
        TestStatics.reset();
    }

    @Test
    public void lanravoActivityHostsTheGameViewOnceItIsReady() throws Exception {
        // waitForGame blocks until a game view is hosted. It runs on its own thread so the test
        // can watch it.
        Thread waiter = new Thread(GameUtils::waitForGame);
        waiter.start();
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).create();
        // After create alone no game view is hosted yet, so the waiter is still blocked 200 ms
        // later.
        waiter.join(200);
        assertTrue(waiter.isAlive());
        Game game = controller.start().resume().visible().get();
        host(game, game.view);
        // Hosting the view releases the waiter.
        waiter.join(2000);
        assertFalse(waiter.isAlive());
        play(game, game.view);
    }

    @Test
    public void cordovaActivityHostsTheWebView() throws Exception {
        // (Input: the same forwarding code as the other two; Robolectric's WebView gets no size or focus.)
        CordovaGame game = Robolectric.buildActivity(CordovaGame.class).setup().get();
        host(game, game.webView());
    }

    @Test
    public void nativeActivityHostsTheViewItHandsOver() throws Exception {
        NativeGame game = Robolectric.buildActivity(NativeGame.class).setup().get();
        host(game, game.view);
        play(game, game.view);
    }

    @Test
    public void baseActivityHostsTheViewItIsGiven() throws Exception {
        BaseGame game = Robolectric.buildActivity(BaseGame.class).setup().get();
        host(game, game.view);
        play(game, game.view);
    }

    @Test
    public void passThroughDeviceKeepsThePlainView() {
        // On this device model the game view stays the content's first child with no virtual
        // display, and it gets touches directly.
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("LG-H930");
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        idleMain();
        List<String> input = listen(game.view);
        // Given a size so that the touch at 100,200 falls inside the view.
        game.view.layout(0, 0, 1080, 1920);
        game.dispatchTouchEvent(touch());

        ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
        assertSame(game.view, content.getChildAt(0));
        assertEquals(Arrays.asList("touch 100,200"), input);
    }

    @Test
    public void replayRecordsFramesFromStartToStop() throws Exception {
        // The game's launcher screen stays below the instance that GameUtils.startGame starts.
        Game launcher = Robolectric.buildActivity(Game.class).setup().get();
        idleGl(launcher);
        Activity sdk = Robolectric.buildActivity(Activity.class).setup().get();
        Gson gson = new Gson();
        LanravoPreferences.instance(sdk).updateSettings(
                gson.fromJson("[{key:'replay.beta.enabled',value:'true'}]", SettingCell[].class));
        ReplayUtil.startReplay(sdk, gson.fromJson("{id:'m7'}", Match.class), new Tournament());
        // The encoder's input surface, read out of ReplayUtil so the frames reaching it can be
        // counted.
        Surface encoder = ReflectionHelpers.getStaticField(ReplayUtil.class, "sSurface");

        Game game = Robolectric.buildActivity(Game.class,
                new Intent().putExtra(LanravoBaseActivity.TRANSIENT_ACTIVITY_FLAG, true)).setup().get();
        host(game, game.view);
        // At this config the screen is 1080x1920 px (360x640 dp at xxhdpi, 3x), and the replay
        // video's height is 1280.
        assertEquals(1280, field(game, "mVideoHeight"));

        // 60 Hz display: every second frame goes to the encoder
        frames(game, 4);
        // 4 frames give 2 to the encoder.
        assertEquals(2, EglCore.framesPresented(encoder));
        ReplayUtil.stopReplay();
        frames(game, 2);
        // The window shows 7 frames: 1 from hosting, 4 with the replay on and 2 after it stops.
        // The encoder stays at 2 once the replay stops.
        assertEquals(7, EglCore.framesPresented(window));
        assertEquals(2, EglCore.framesPresented(encoder));
    }

    @Test
    public void recordingGoesOnAfterAGlFailure() throws Exception {
        Activity sdk = replaysOn();
        // Every base activity goes through the same failure and recovery.
        for (Class<? extends Activity> type : GAMES) {
            ReplayUtil.startReplay(sdk, new Gson().fromJson("{id:'m7'}", Match.class), new Tournament());
            Surface encoder = ReflectionHelpers.getStaticField(ReplayUtil.class, "sSurface");
            Activity game = Robolectric.buildActivity(type).setup().get();
            idleMain();
            // An EGL surface made elsewhere still holds the window: the first frame fails and GL is reset
            window = new Surface(new SurfaceTexture(0));
            WindowSurface stale = new WindowSurface(new EglCore(null, 0), window, false);
            showWindow(game);
            // The game's view can take focus, which the reset asks for it
            ((View) field(game, "mGameView")).setFocusableInTouchMode(true);
            frames(game, 1);
            // Releasing the stale surface frees the window, so the next showWindow can make its
            // own EGL surface.
            stale.release();
            showWindow(game);
            frames(game, 4);
            // The failed frame is not counted. 4 reach the window, and every second one of them,
            // 2, reaches the encoder.
            assertEquals(4, EglCore.framesPresented(window));
            assertEquals(2, EglCore.framesPresented(encoder));
            ReplayUtil.stopReplay();
        }
    }

    @Test
    public void aReplayStoppedWhileTheGameIsAwayLeavesNoPauseInTheNextOne() throws Exception {
        Activity sdk = replaysOn();
        for (Class<? extends Activity> type : GAMES) {
            ReplayUtil.startReplay(sdk, new Gson().fromJson("{id:'m7'}", Match.class), new Tournament());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            idleMain();
            idleGl(controller.get());
            // Marks when the game went away. The delta after restart may not exceed the time since
            // then, so no pause is carried into the next replay.
            long away = System.nanoTime();
            controller.pause().stop();
            ReplayUtil.stopReplay();
            idleGl(controller.get());
            controller.restart();
            assertTrue((long) field(controller.get(), "mPresentationTimeDelta") <= System.nanoTime() - away);
        }
    }

    /**
     * Turns the replay beta setting on, so startReplay records.
     */
    private static Activity replaysOn() {
        Activity sdk = Robolectric.buildActivity(Activity.class).setup().get();
        LanravoPreferences.instance(sdk).updateSettings(
                new Gson().fromJson("[{key:'replay.beta.enabled',value:'true'}]", SettingCell[].class));
        return sdk;
    }

    /** The window's surface comes up: the game's view moves onto the virtual display, frames show. */
    private void host(Activity game, View view) throws Exception {
        idleMain();
        window = new Surface(new SurfaceTexture(0));
        showWindow(game);
        // A display named "lanravo" shows that the view was moved onto the virtual display.
        assertEquals("lanravo", view.getDisplay().getName());
        frames(game, 1);
        assertEquals(1, EglCore.framesPresented(window));
    }

    /** The SurfaceView reports the window's surface and size. */
    private void showWindow(Activity game) throws Exception {
        ViewGroup content = game.findViewById(android.R.id.content);
        ViewGroup holder = (ViewGroup) content.getChildAt(0);
        SurfaceView surfaceView = (SurfaceView) holder.getChildAt(0);
        // The holder must contain only the SurfaceView. The game view is on the virtual display,
        // not here.
        assertEquals(1, holder.getChildCount());
        // A holder that answers getSurface with the test's window and returns null for everything
        // else.
        SurfaceHolder windowHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> "getSurface".equals(m.getName()) ? window : null);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            // 1080x1920 is the window's size in pixels at this config.
            callback.surfaceChanged(windowHolder, 0, 1080, 1920);
        }
        // Idled GL, main, then GL again, so work that each side posts to the other gets run.
        idleGl(game);
        idleMain();
        idleGl(game);
    }

    /** A touch and the Back key reach the game's view, not the activity. */
    private void play(Activity game, View view) throws Exception {
        List<String> input = listen(view);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Robolectric's window has no status bar, so the presentation lays the game view out in
        // the very frame the SDK preset for it, and the framework never marks it as having bounds
        // (which key dispatch to a focused child needs); on a device the status bar makes the two
        // frames differ. The game view is laid out once more from another frame here.
        View holder = (View) view.getParent();
        // Setting the bottom to 0 first makes the next layout a change of frame, so the view comes
        // out of it with bounds.
        view.setBottom(0);
        view.layout(0, 0, holder.getWidth(), holder.getHeight());
        game.dispatchTouchEvent(touch());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // KEYCODE_BACK is 4. Both the down and the up reach the view, and the activity does not
        // finish.
        assertEquals(Arrays.asList("touch 100,200", "key 4", "key 4"), input);
        assertFalse(game.isFinishing());
    }

    private static List<String> listen(View view) {
        List<String> input = new ArrayList<>();
        // Each listener returns add()'s true, so the view consumes every event it gets.
        view.setOnTouchListener((v, e) -> input.add("touch " + (int) e.getX() + "," + (int) e.getY()));
        view.setOnKeyListener((v, code, e) -> input.add("key " + code));
        return input;
    }

    private static MotionEvent touch() {
        long now = SystemClock.uptimeMillis();
        // A touch down at 100,200, inside the view in every test that uses it.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0);
    }

    /** The virtual display's frames, as its SurfaceTexture reports them on the GL thread. */
    private static void frames(Activity game, int count) throws Exception {
        // Both fields are read by reflection from the SDK's base activity.
        SurfaceTexture texture = (SurfaceTexture) field(game, "mVDSurfaceTexture");
        Handler gl = (Handler) field(game, "mHandler");
        for (int i = 0; i < count; i++) {
            // Posted to the GL handler, where the SurfaceTexture would report frames. The activity
            // itself is the listener.
            gl.post(() -> ((SurfaceTexture.OnFrameAvailableListener) game).onFrameAvailable(texture));
        }
        idleGl(game);
    }

    public static void idleGl(Activity game) throws Exception {
        shadowOf(((Handler) field(game, "mHandler")).getLooper()).idle();
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches from the runtime class upward, since the fields sit in the SDK's base classes.
     * Rethrows once Object has been searched.
     */
    public static Object field(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    public static class Game extends LanravoActivity {
        View view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            view = new View(this);
            setContentView(view);
        }
    }

    /** A game on the base activity itself, setting its own content view. */
    public static class BaseGame extends LanravoBaseActivity {
        View view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            view = new View(this);
            setContentView(view);
        }
    }

    /** A Cordova game: its page shows in Cordova's web view. */
    public static class CordovaGame extends LanravoBaseCordovaActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            loadUrl("file:///android_asset/www/index.html");
        }

        View webView() {
            return appView;
        }
    }

    /** A native game that shows a Java view through the SDK. */
    public static class NativeGame extends LanravoBaseNativeActivity {
        View view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            view = new View(this);
            setContentView(view);
        }
    }
}
