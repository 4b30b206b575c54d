/*
 * Shows a native game's view on a virtual display and copies each of its frames onto an on-screen
 * SurfaceView, and also into an encoder surface while a replay recording runs. Content views set
 * on the activity are rehosted: the SurfaceView becomes the window content, and the game view is
 * wrapped in a frame layout that a Presentation shows on the virtual display. A dedicated handler
 * thread owns the EGL core. It builds the GL surfaces once the SurfaceView reports a size, then
 * receives each virtual-display frame in onFrameAvailable and blits it. Window input is forwarded
 * to the wrapped game view, with touches rescaled from the input device's range to pixels. Local
 * broadcasts start and stop recording, and time spent away is subtracted from encoder timestamps.
 */
package com.lanravo.util;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.GlUtil;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.sync.YojimboSyncBridge;

/**
 * Lanravo custom LanravoBaseNativeActivity class that hosts the game view.
 * Unless in pass-through mode, the game view is shown on a virtual display whose frames are drawn
 * onto a SurfaceView and, while a replay recording is running, also into the recording surface.
 * Input events are forwarded to the game view.
 */
public class LanravoBaseNativeActivity extends NativeActivity implements SurfaceTexture.OnFrameAvailableListener, View.OnLayoutChangeListener {

    /**
     * Boolean intent extra read in onCreate: when it is absent or false, pass-through is forced
     * off; when true, pass-through is switched on only for the package-name match checked there.
     */
    public static final String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
    public static final String EXIT_MATCH_INTENT_EXTRA = "com.lanravo.sdk.EXIT_MATCH";
    public static final String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";

    private static final String TAG = "LanravoActivity";
    /**
     * Captured in onCreate from the requested orientation and returned by the static
     * isPortraitOrientation, so it reflects the most recently created instance.
     */
    private static boolean sIsPortraitOrientation;

    /**
     * Rescales raw touch coordinates from the input device's axis range to display pixels; it
     * stays identity until createVirtualDisplay finds a device with motion ranges.
     */
    private Matrix mEventMatrix = new Matrix();
    /**
     * Protected so a subclass can set it before super.onCreate, which then returns at once; while
     * true, the dispatch, content-view and most lifecycle overrides defer to NativeActivity.
     */
    protected boolean mPassThrough = false;

    private View mGameView;
    /**
     * Looper of the dedicated GL thread. EGL setup, frame drawing, recording surface changes and
     * teardown are all posted here so they share one EGL context.
     */
    private Handler mHandler;
    private View mContentView;
    private EglCore mEglCore;

    /**
     * Display size in pixels, oriented for the virtual display: the longer side is the width in
     * landscape and the shorter side in portrait.
     */
    private int mPhysicalWidth;
    private int mPhysicalHeight;
    private int mHeightPixels;
    private int mWidthPixels;
    private VirtualDisplay mVirtualDisplay;

    private WindowSurface mOutputGLSurface;
    private FullFrameRect mFullFrameBlit;
    private int mTextureId;
    /**
     * Encoder surface that arrived by broadcast before an EGL core existed; setupOpenGL wraps it
     * and clears this field.
     */
    private Surface mRecordingSurface;
    private SurfaceTexture mVDSurfaceTexture;
    private Surface mVDSurface;
    private WindowSurface mEncoderGLSurface;

    private boolean mIsPaused;
    /**
     * Written on the UI thread by the SurfaceView callbacks and read on the GL thread, hence
     * volatile. While it is false, frames are dropped and setupOpenGL does nothing.
     */
    private volatile boolean mIsDrawing;
    private long mPauseTime;
    /**
     * Total nanoseconds spent away, added up by onRestart from mPauseTime and subtracted from
     * every encoder timestamp so the recording shows no gap.
     */
    private long mPresentationTimeDelta;
    private double mDisplayFps;
    private long mRefreshPeriodNanos;

    /**
     * Cleared on the broadcast thread as soon as recording stops, so drawFrame stops encoding
     * before the encoder surface is released on the GL thread.
     */
    private volatile boolean mIsRecording;
    /**
     * Counts drawn frames; its low bit chooses which frames are recorded on fast displays.
     */
    private long mFrameNum;
    /**
     * Encoder viewport size, set when a recording surface arrives.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    private ViewGroup mSurfaceViewHolder;
    private ViewGroup mGameViewHolder;
    private SurfaceView mSurfaceView;
    private SurfaceListener mSurfaceListener = new SurfaceListener();

    /**
     * Reused buffer for the SurfaceTexture transform, so drawing a frame allocates no array.
     */
    private final float[] mTempMatrix = new float[16];
    private GamePresentation mGamePresentation;
    static NativeActivity dummy;
    private ActivityBroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter;

    /**
     * Static so the state outlives one instance; it gates the forwarding of resume and pause to
     * the sync bridge and the creation of the overlay.
     */
    private static boolean mIsSyncMatchInProgress;
    private static View mSyncOverlayView;


    protected LanravoBaseNativeActivity() {
    }

    /**
     * if SurfaceView is resized by any change then update the game view to have similar layout bounds
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only the holder's vertical bounds move, while the game view inside it gets the new width
        // and height; for example, bounds 0,120,1080,2340 give the game view right 1080 and bottom
        // 2220.
        mGameViewHolder.setTop(top);
        mGameViewHolder.setBottom(bottom);
        mGameView.setRight(right-left);
        mGameView.setBottom(bottom - top);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mPassThrough) {
            return super.dispatchTouchEvent(event);
        }

        // The matrix rescales device units to pixels in place. The event then goes straight to the
        // game view holder on the virtual display and is reported as consumed, whatever the holder
        // returns.
        event.transform(mEventMatrix);
        mGameViewHolder.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mPassThrough) {
            return super.dispatchKeyEvent(event);
        }

        // Keys skip the activity's own handling and go to the holder. GamePresentation's key
        // overrides also call this method, so keys sent to the presentation end up here too.
        mGameViewHolder.dispatchKeyEvent(event);
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (mPassThrough) {
            return super.dispatchGenericMotionEvent(event);
        }

        // Joystick and other generic motion goes to the holder unscaled; only touch events pass
        // through the event matrix.
        mGameViewHolder.dispatchGenericMotionEvent(event);
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (mPassThrough) {
            return super.dispatchTrackballEvent(event);
        }

        // Trackball events are forwarded unscaled, the same way as generic motion.
        mGameViewHolder.dispatchTrackballEvent(event);
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the pass-through checks so isPortraitOrientation holds in both modes.
        sIsPortraitOrientation = isPortrait();

        if (mPassThrough) {
            return;
        }

        // Pass-through is forced for one manufacturer and model prefix and for releases below
        // Lollipop, so the virtual display path is not used there.
        if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.startsWith("LG-H9")) {
            mPassThrough = true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mPassThrough = true;
        } else {
            // Without the transient flag the mode is forced off; with it, only a package name
            // containing the checked text turns it on, and otherwise the value is left unchanged.
            boolean isTransientActivityFlagPresent = getIntent().getBooleanExtra(TRANSIENT_ACTIVITY_FLAG, false);
            if (!isTransientActivityFlagPresent) {
                mPassThrough = false;
            } else if (getPackageName().contains("appium")) {
                mPassThrough = true;
            }
        }

        if (mPassThrough) {
            return;
        }

        // Listens for local broadcasts that hand over a new recording surface or stop recording;
        // it is unregistered on the GL thread in onDestroy.
        mBroadcastReceiver = new ActivityBroadcastReceiver();
        mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);

        // The GL thread starts once, and its first task creates the EGL core, so the core exists
        // before the setupOpenGL tasks that surfaceChanged queues behind it.
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkEGLCore();
                }
            });
        }

    }

    /**
     * Creates the virtual display once, sized to the real display in the requested orientation,
     * and sets the touch scaling. On the first call from surfaceChanged mVDSurface can still be
     * null; setupOpenGL attaches the texture-backed surface later with setSurface. The display is
     * a presentation display that shows only its own content.
     */
    private void createVirtualDisplay(boolean landscape) {
        if (mVirtualDisplay != null || mPassThrough) {
            return;
        }

        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);

        Point realSize = new Point();
        // Real size of the display, including areas taken by system decorations.
        display.getRealSize(realSize);
        // This raw size is replaced a few steps below by the oriented size taken from the real
        // metrics.
        mWidthPixels = realSize.x;
        mHeightPixels = realSize.y;

        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);

        mDisplayFps = display.getRefreshRate();
        // For example, a 60 Hz display gives round(1e9 / 60) = 16666667 ns.
        mRefreshPeriodNanos = Math.round(1000000000l / mDisplayFps);

        // For example, real metrics of 1080 x 2340 give a 2340 x 1080 virtual display in landscape
        // and a 1080 x 2340 one in portrait.
        mPhysicalWidth = landscape ? Math.max(dm.heightPixels, dm.widthPixels) : Math.min(dm.heightPixels, dm.widthPixels);
        mWidthPixels = mPhysicalWidth;
        mPhysicalHeight = landscape ? Math.min(dm.heightPixels, dm.widthPixels) : Math.max(dm.heightPixels, dm.widthPixels);
        mHeightPixels = mPhysicalHeight;

        // Prefers a touchscreen with motion ranges and falls back to any device with motion
        // ranges; if neither exists, the event matrix stays identity.
        int[]  inputDevicesIds = InputDevice.getDeviceIds();
        InputDevice inputDevice = findTouchScreenDevice(inputDevicesIds);

        if(inputDevice == null){
            inputDevice = findDeviceWithMotionRanges(inputDevicesIds);
        }

        if (inputDevice != null) {
            InputDevice.MotionRange xRange;
            InputDevice.MotionRange yRange;

            // The axis with the larger maximum is treated as the long side: in landscape it maps
            // to width and in portrait to height, so a panel that reports its axes in the other
            // orientation still maps correctly.
            if (landscape) {
                if (inputDevice.getMotionRange(MotionEvent.AXIS_X).getMax() > inputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax()) {
                    xRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    yRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                } else {
                    xRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    yRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                }
            } else {
                if (inputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax() > inputDevice.getMotionRange(MotionEvent.AXIS_X).getMax()) {
                    xRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    yRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                } else {
                    xRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    yRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                }
            }

            // Ranges run from 0 to max, so max + 1 units span the pixels, and the division is done
            // in float because getMax returns a float. For example, X up to 4095 on a
            // 1080-pixel-wide display gives 1080 / 4096 ≈ 0.264, while X up to 1079 gives exactly
            // 1.0.
            float xScale = mWidthPixels / (xRange.getMax() + 1);
            float yScale = mHeightPixels / (yRange.getMax() + 1);
            mEventMatrix.setScale(xScale, yScale);
        }

        mVirtualDisplay = displayManager.createVirtualDisplay("lanravo", mPhysicalWidth, mPhysicalHeight, dm.densityDpi, mVDSurface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
    }

    /**
     * Get the InputDevice of TouchScreen type
     * @param inputDevicesIds: the devices connected to the phone
     * @return InputDevice that is of TouchScreen type or null if it cannot be found
     */
    private InputDevice findTouchScreenDevice(int[] inputDevicesIds){

        // Returns the first device that has the touchscreen source bit and at least one motion
        // range, and logs every device that fails the test.
        for (int i : inputDevicesIds) {
            InputDevice device = InputDevice.getDevice(i);
            if ((device.getSources() & InputDevice.SOURCE_TOUCHSCREEN) != 0 && device.getMotionRanges() != null && !device.getMotionRanges().isEmpty()) {
                ContraUtils.log("REPLAY","i","InputDevice passed TouchScreen and MotionRange Test: " + device.toString());
                return device;
            }
            ContraUtils.log("REPLAY", "i", "InputDevice failed TouchScreen Test: " + device.toString());
        }
        return null;
    }

    /**
     * Get the InputDevice based on if it has MotionRanges
     * @param inputDevicesIds: ids of the devices connected to the phone
     * @return InputDevice with MotionRanges or null if no InputDevice has MotionRanges
     */
    private InputDevice findDeviceWithMotionRanges(int[] inputDevicesIds){
        // Returns the first device with any motion range, whether or not it is a touchscreen.
        for (int i : inputDevicesIds) {
            InputDevice device = InputDevice.getDevice(i);
            if (device.getMotionRanges() != null && !device.getMotionRanges().isEmpty()) {
                return device;
            }
        }

        return null;
    }

    /**
     * Must be set before the game view is hosted for setContentViewDelegate to add the overlay; it
     * also makes resume and pause reach the sync bridge.
     */
    public static void setSyncMatchInProgress() {
        mIsSyncMatchInProgress = true;
    }

    /**
     * Clears the flag, hides the statically held overlay view and drops the overlay singleton; the
     * static view reference itself stays set.
     */
    public static void cleanupSyncMatchState() {
        mIsSyncMatchInProgress = false;
        if (mSyncOverlayView != null) {
            mSyncOverlayView.setVisibility(View.GONE);
        }

        SyncOverlayView.clearInstance();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
        super.onResume();
        // Clearing the flag lets onFrameAvailable draw again starting with the next frame.
        mIsPaused = false;
        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityResumed();
        }

        ContraUtils.log(TAG, "d", "RESUME");
    }

    @Override
    protected synchronized void onPause() {
        super.onPause();
        // Synchronized like onFrameAvailable, so a frame already being drawn finishes before the
        // paused flag is set. The timestamp is used later by onRestart.
        mPauseTime = System.nanoTime();
        mIsPaused = true;
        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityPaused();
        }

        ContraUtils.log(TAG, "d", "PAUSE");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onRestart() {
        super.onRestart();
        if (mPassThrough) {
            return;
        }

        // Only a stop followed by a restart adds time; a pause that ends in onResume without
        // onStop adds nothing. For example, a restart 5 s after the pause adds 5,000,000,000 ns,
        // and later encoder timestamps are shifted back by that amount.
        mPresentationTimeDelta += System.nanoTime() - mPauseTime;
    }

    public void setContentViewDelegate(View view) {
        if (mPassThrough) {
            setContentViewInternal(view);
            return;
        }

        // In this mode the window content becomes a frame holding only the SurfaceView. The game
        // view goes into its own frame, which GamePresentation later moves onto the virtual
        // display.
        mGameView = view;

        mSurfaceViewHolder = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);

        mSurfaceView.getHolder().addCallback(mSurfaceListener);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout gameViewLayout = new FrameLayout(this);
        gameViewLayout.setLayoutParams(params);
        gameViewLayout.addView(view);

        mGameViewHolder = gameViewLayout;

        if (mIsSyncMatchInProgress) {
            // The overlay is attached to the game view's frame, and analytics are started, only
            // when the stored status flag is positive.
            int gameAnalyticsStatusFlag = LanravoPreferences.instance().getSyncAnalyticsStatus();
            if (gameAnalyticsStatusFlag > 0) {
                mSyncOverlayView = SyncOverlayView.getInstance(this, gameViewLayout);
                YojimboSyncBridge.startAnalytics();
            }
        }

        mSurfaceViewHolder.addView(mSurfaceView);
        setContentViewInternal(mSurfaceViewHolder);
        // Added after the content is set, so later resizes of the SurfaceView are copied to the
        // game view holder through onLayoutChange.
        mSurfaceView.addOnLayoutChangeListener(this);

        GameUtils.gameIsReady();
    }

    public void setContentViewDelegate(int resourceId) {
        if (mPassThrough) {
            setContentViewInternal(resourceId);
            return;
        }

        // Inflated without a parent, so layout params on the resource's root are not applied
        // before hosting.
        setContentViewDelegate(getLayoutInflater().inflate(resourceId, null));
    }

    public void setContentViewInternal(int resourceId) {
        super.setContentView(resourceId);
    }

    /**
     * Created lazily on the GL thread: first by onCreate's task, then again by setupOpenGL after
     * resetOpengl has cleared it. FLAG_RECORDABLE asks for a config that an encoder's input
     * surface accepts.
     */
    private void checkEGLCore() {
        if (mEglCore == null) {
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onDestroy() {
        super.onDestroy();
        if (mPassThrough) {
            return;
        }

        // The presentation is dismissed on the UI thread, while GL objects are released in the
        // task posted below, on the thread that owns their context.
        if (mGamePresentation != null) {
            mGamePresentation.dismiss();
            mGamePresentation = null;
        }

        mGameViewHolder = null;
        mSurfaceView = null;

        if (mHandler == null && getPackageName().contains("appium")) {
            return;
        }

        // Resources are released on the GL thread in order: the output surface first, then the
        // encoder, the blit, the virtual display surface and its texture, and the EGL core last.
        // After that the looper quits, which ends the thread.
        if(mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOutputGLSurface != null) {
                        mOutputGLSurface.release();
                        mOutputGLSurface = null;
                    }
                    // The virtual display is released before the surfaces it renders into.
                    if (mVirtualDisplay != null) {
                        mVirtualDisplay.release();
                    }

                    LocalBroadcastManager.getInstance(LanravoBaseNativeActivity.this).unregisterReceiver(mBroadcastReceiver);

                    if (mEncoderGLSurface != null) {
                        mEncoderGLSurface.release();
                        mEncoderGLSurface = null;
                        mIsRecording = false;
                    }

                    if (mFullFrameBlit != null) {
                        mFullFrameBlit.release(false);
                        mFullFrameBlit = null;
                    }

                    if (mVDSurface != null) {
                        mVDSurface.release();
                        mVDSurface = null;
                    }

                    if (mVDSurfaceTexture != null) {
                        mVDSurfaceTexture.release();
                        mVDSurfaceTexture = null;
                    }

                    if (mEglCore != null) {
                        mEglCore.release();
                    }

                    mEglCore = null;

                    // Quitting the looper ends the GL thread; anything posted afterwards is not
                    // run.
                    mHandler.getLooper().quit();
                }
            });
        }
    }

    /**
     * Runs on the GL thread. Each step is guarded by a null check, so calls after surfaceChanged
     * or resetOpengl rebuild only what is missing. If the window surface fails, the failure is
     * logged and the field stays null for the next call to retry.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupOpenGL(Surface surface) {
        if (!mIsDrawing) {
            return;
        }

        checkEGLCore();

        if (mOutputGLSurface == null) {
            try {
                mOutputGLSurface = new WindowSurface(mEglCore, surface, false);
                mOutputGLSurface.makeCurrent();
            } catch (RuntimeException e) {
               ContraUtils.log(TAG, "i", "instantiating mOutputGLSurface failed");
            }
        }

        if (mFullFrameBlit == null) {
            try {
                mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTextureId = mFullFrameBlit.createTextureObject();
                // The virtual display renders into this external texture. The listener is bound to
                // mHandler so that onFrameAvailable runs on the GL thread, where the context is
                // current.
                mVDSurfaceTexture = new SurfaceTexture(mTextureId);
                mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mPhysicalHeight);
                mVDSurfaceTexture.setOnFrameAvailableListener(this, mHandler);
                mVDSurface = new Surface(mVDSurfaceTexture);
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.setSurface(mVDSurface);
                }
            } catch (RuntimeException e) {
                ContraUtils.log(TAG, "i", "instantiating mFullFrameBlit failed");
            }
        }

        // Picks up a recording surface that arrived while no EGL core existed.
        if (mRecordingSurface != null) {
            mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
            mRecordingSurface = null;
            mIsRecording = true;
        }
    }

    /**
     * Called from drawFrame whenever a GL step throws. It drops the EGL core and the virtual
     * display, nulls the surfaces and the blit so that setupOpenGL builds new ones, and then
     * recreates the display. The encoder's EGL surface is released but the object is kept, so a
     * running recording can continue.
     */
    private void resetOpengl() {
        if (mEncoderGLSurface != null) {
            mEncoderGLSurface.releaseEglSurface();
        }
        if (mEglCore != null) {
            mEglCore.release();
        }
        mEglCore = null;

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        mVirtualDisplay = null;

        mOutputGLSurface = null;
        mFullFrameBlit = null;
        mRecordingSurface = null;

        ContraUtils.log("REPLAY","i", "createVirtualDisplay: resetOpenGl: mHeightPixels: " + mHeightPixels + " mWidthPixels: " + mWidthPixels);
        // The orientation is inferred from the current sizes: landscape when the height is smaller
        // than the width.
        createVirtualDisplay(mHeightPixels < mWidthPixels);
        setupOpenGL(mSurfaceView.getHolder().getSurface());
        // A running recording goes on: its EGL surface is made again with the new core.
        if (mIsRecording && mEglCore != null) {
            mEncoderGLSurface.recreate(mEglCore);
        }

        // The Presentation must be created on the UI thread, so it is posted to the SurfaceView;
        // the game view takes focus there too.
        mSurfaceView.post(new Runnable() {
            @Override
            public void run() {
                // Copied to a local so a reset on the GL thread cannot null it between the check
                // and its use.
                VirtualDisplay virtualDisplay = mVirtualDisplay;
                if (virtualDisplay == null) {
                    return;
                }
                Display display = virtualDisplay.getDisplay();
                mGamePresentation = new GamePresentation(LanravoBaseNativeActivity.this, display);
                mGamePresentation.show();
                mGameView.requestFocus();
            }
        });
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The frame is still latched with updateTexImage and then discarded, so the virtual
        // display can keep producing into its buffer queue.
        if(!mIsDrawing || mIsPaused) {
            surfaceTexture.updateTexImage();
            return;
        }

        drawFrame(surfaceTexture);
    }

    /**
     * Blits the newest frame to the on-screen surface, then, when recording, to the encoder
     * surface using the same texture and transform.
     */
    private void drawFrame(SurfaceTexture surfaceTexture) {
        int viewportHeight = mSurfaceView.getHeight();

        try {
            mOutputGLSurface.makeCurrent();
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(mTempMatrix);

            // The viewport is as wide as the virtual display and as tall as the SurfaceView.
            GLES20.glViewport(0, 0, mWidthPixels, viewportHeight);
            mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
            mOutputGLSurface.setPresentationTime(surfaceTexture.getTimestamp());
            boolean isSwapped = mOutputGLSurface.swapBuffers();
            if (!isSwapped) {
                GlUtil.checkGlError("swapBuffers");
            }

            // On high refresh rate displays only every other frame goes to the recording
            if ((mIsRecording) && (mDisplayFps < 48.0 || (mFrameNum & 1) != 0) && mEncoderGLSurface != null) {
                mEncoderGLSurface.makeCurrent();
                // Clearing to opaque black first leaves black any part of the encoder surface
                // outside the video viewport.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
                // Subtracting the time spent away keeps the encoder's timeline continuous across
                // stops and restarts.
                mEncoderGLSurface.setPresentationTime(surfaceTexture.getTimestamp() - mPresentationTimeDelta);
                isSwapped = mEncoderGLSurface.swapBuffers();
                if (!isSwapped) {
                    GlUtil.checkGlError("swapBuffers");
                }
            }

            // Counted for every drawn frame, whether or not it was recorded, so the odd/even
            // choice follows the display rate.
            mFrameNum++;
        } catch (RuntimeException e) {
            // Any runtime failure in drawing rebuilds the whole pipeline rather than skipping the
            // frame.
            resetOpengl();
        }

    }

    private static void drawExtra(long frameNum, int width, int height, int viewPortY) {
        // We "draw" with the scissor rect and clear calls.  Note this uses window coordinates.
        int val = (int) (frameNum >> 29) % 4;

        if (val == 0) {
            return;
        }

        GLES20.glClearColor(0.78f, 0.0f, 0.0f, 1.0f);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(height / 2, viewPortY - (int) (height * 1.5), width, height );
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    private void postSetContentView() {
        // A view can have only one parent, so it is removed from the window before
        // setContentViewDelegate wraps it.
        ViewGroup parent = ((ViewGroup) mContentView.getParent());
        parent.removeView(mContentView);
        setContentViewDelegate(mContentView);
    }

    @Override
    public void setContentView(View contentView) {
        if (mPassThrough) {
            super.setContentView(contentView);
            return;
        }

        // The view is set and then hosted on the next loop pass. postSetContentView detaches it
        // from its parent first.
        mContentView = contentView;
        super.setContentView(contentView);
        mContentView.invalidate();
        // The handler binds to the calling thread's looper. Showing the view directly first keeps
        // the window populated until postSetContentView swaps in the SurfaceView host.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postSetContentView();
            }
        }, 0);
    }

    @Override
    public void setContentView(View contentView, ViewGroup.LayoutParams params) {
        if (mPassThrough) {
            super.setContentView(contentView, params);
            return;
        }

        // Outside pass-through mode the params are dropped; the view is hosted through the same
        // deferred path.
        setContentView(contentView);
    }

    @Override
    public void setContentView(int layoutResID) {
        if (mPassThrough) {
            super.setContentView(layoutResID);
            return;
        }

        // Inflated without a parent and then rehosted through the deferred view path above.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    public View findViewByIdInternal(int id) {
        return super.findViewById(id);
    }

    public void setContentViewInternal(View view) {
        // Sets the window content directly, skipping the rehosting done by the setContentView
        // overrides.
        super.setContentView(view);
    }

    /**
     * Shows the game view holder on the virtual display. Keys it receives are sent back through
     * the activity, which passes them on to the holder.
     */
    private class GamePresentation extends Presentation {

        public GamePresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
            LanravoBaseNativeActivity.this.dispatchKeyEvent(event);
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
            LanravoBaseNativeActivity.this.onKeyDown(keyCode, event);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
            LanravoBaseNativeActivity.this.onKeyUp(keyCode, event);
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The holder may still belong to an earlier presentation, for example after
            // resetOpengl, so it is detached before being set here.
            ViewParent oldParent = mGameViewHolder.getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup) oldParent).removeView(mGameViewHolder);
            }

            setContentView(mGameViewHolder);
            // Sized to match the SurfaceView it is mirrored onto. Making the presentation not
            // cancelable keeps the back key from dismissing it.
            mGameViewHolder.setTop(0);
            mGameViewHolder.setBottom(mSurfaceView.getHeight());
            mGameViewHolder.setRight(mSurfaceView.getWidth());
            setCancelable(false);
        }
    }

    class SurfaceListener implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
            if (mPassThrough) {
                return;
            }

            // Set before any task is posted, so the setupOpenGL call queued below goes ahead.
            mIsDrawing = true;
            mHeightPixels = height;
            ContraUtils.log("REPLAY", "i", "Surface Changed: width: " + width + " height: " + height);

            if (mVirtualDisplay == null) {
                ContraUtils.log("REPLAY", "i", "Surface Changed, create display");
                // Orientation comes from the surface shape: landscape when width > height.
                createVirtualDisplay(width > height);
            }

            int []outLocation = new int[2];
            mSurfaceView.getLocationInWindow(outLocation);

            // Lines the holder up with the SurfaceView's vertical position in the window.
            mGameViewHolder.setTop(outLocation[1]);

            // Posting it to a runnable so it can happen on a different thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setupOpenGL(holder.getSurface());
                    mSurfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            VirtualDisplay virtualDisplay = mVirtualDisplay;
                            // Only creates a presentation when none exists yet; resetOpengl makes
                            // its own.
                            if (mGamePresentation == null && virtualDisplay != null && virtualDisplay.getDisplay() != null) {
                                mGamePresentation = new GamePresentation(LanravoBaseNativeActivity.this, virtualDisplay.getDisplay());
                                mGamePresentation.show();
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mPassThrough) {
                return;
            }

            // Cleared at once on the UI thread, so frames that arrive before the release task runs
            // are dropped.
            mIsDrawing = false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOutputGLSurface != null) {
                        mOutputGLSurface.release();
                        mOutputGLSurface = null;
                    }
                }
            });
        }
    }

    /**
     * Runs its work on the GL thread, so the recording fields and the EGL core are changed only
     * there.
     */
    private class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.lanravo.replay.recording.new_recording_surface")) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mRecordingSurface = intent.getParcelableExtra("surface");
                            Point size = intent.getParcelableExtra("surface_size");

                            // Keep the surface aspect ratio, with the height rounded to a multiple of 16
                            double recordingHeight = (double) size.x * mSurfaceView.getHeight();
                            recordingHeight /= mSurfaceView.getWidth();
                            size.y = (int) recordingHeight;
                            size.y = (int) Math.round(size.y / 16.0) * 16;

                            mVideoWidth = size.x;
                            mVideoHeight = size.y;
                            // Without a core, the surface waits in mRecordingSurface until
                            // setupOpenGL wraps it.
                            if (mEglCore != null) {
                                mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
                                mRecordingSurface = null;
                                mIsRecording = true;
                            }
                        } catch (RuntimeException e) {
                            ContraUtils.log(TAG, "e", e, "starting a replay recording");
                        }
                    }
                });
            } else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")) {
                // A stop that arrives while nothing is recording is ignored.
                if (!mIsRecording) {
                    return;
                }

                mIsRecording = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LanravoBaseNativeActivity.this) {
                            // Counted from the stop: a restart after a stop made while the game
                            // was away adds only the time since then.
                            mPauseTime = System.nanoTime();
                            mPresentationTimeDelta = 0;

                            if (mEncoderGLSurface != null) {
                                mEncoderGLSurface.release();
                            }

                            mEncoderGLSurface = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Any requested orientation other than the four landscape constants counts as portrait,
     * including unspecified and sensor.
     */
    private boolean isPortrait() {
        int orientation = getRequestedOrientation();
        return !(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    public static boolean isPortraitOrientation() {
        return sIsPortraitOrientation;
    }

}
