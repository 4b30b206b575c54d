/*
 * Hosts a game view off screen and mirrors it onto a visible view with OpenGL ES, optionally
 * copying each frame into a video recording. Content views passed in are wrapped: a SurfaceView
 * becomes the on-screen content, and the game view is shown by a Presentation on a private virtual
 * display whose output feeds a SurfaceTexture. Each frame the texture receives is blitted onto the
 * SurfaceView's EGL surface and, while recording, onto an encoder surface delivered by local
 * broadcast. A single HandlerThread owns the EGL work: setup, frame callbacks, recording start and
 * stop, and teardown, while Presentation creation is posted back to the UI thread. The order is
 * onCreate (decides pass-through, starts the thread), setContentView (re-hosts the view on the
 * next loop pass), surfaceChanged (creates the display, sets up GL, then shows the Presentation);
 * in pass-through mode all of this is skipped and the class behaves as a plain CordovaActivity.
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

import org.apache.cordova.CordovaActivity;

/**
 * Listens for frames from the virtual display's SurfaceTexture and for layout changes of the
 * on-screen SurfaceView, which are the two events that drive mirroring and input alignment.
 */
public class LanravoBaseCordovaActivity extends CordovaActivity implements SurfaceTexture.OnFrameAvailableListener, View.OnLayoutChangeListener {
    public static final String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";
    /**
     * Intent extra read in onCreate; when true, pass-through depends on the package name instead
     * of being off.
     */
    public static final String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";
    public static final String EXIT_MATCH_INTENT_EXTRA = "com.lanravo.sdk.EXIT_MATCH";
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";

    static NativeActivity dummy;

    private static final String TAG = "LanravoActivity";
    /**
     * Handler on the background thread that owns the EGL core; every GL call in this class runs
     * through it.
     */
    private Handler mHandler;
    /**
     * EGL window surface over the visible SurfaceView; released when that surface is destroyed and
     * rebuilt by setupOpenGL.
     */
    private WindowSurface mOutputGLSurface;
    /**
     * EGL surface over the recording Surface; non-null only between a start and stop broadcast.
     */
    private WindowSurface mEncoderGLSurface;
    /**
     * Created with FLAG_RECORDABLE so the same core can render into the encoder's Surface.
     */
    private EglCore mEglCore;
    /**
     * Blits the external texture to whichever EGL surface is current; used for both the screen and
     * the encoder.
     */
    private FullFrameRect mFullFrameBlit;
    /**
     * Private presentation display the game view is rendered into; its output goes to mVDSurface.
     */
    private VirtualDisplay mVirtualDisplay;
    private SurfaceView mSurfaceView;
    /**
     * The caller's content view; it lives inside mGameViewHolder, which the Presentation shows.
     */
    private View mGameView;
    private ViewGroup mGameViewHolder;
    /**
     * Root of the visible content, holding only the SurfaceView.
     */
    private ViewGroup mSurfaceViewHolder;
    /**
     * GL texture name bound to mVDSurfaceTexture; valid only with the EGL core it was created
     * under.
     */
    private int mTextureId;
    private SurfaceTexture mVDSurfaceTexture;
    private Surface mVDSurface;
    /**
     * Recording Surface waiting for an EGL core; set to null once it has been wrapped in
     * mEncoderGLSurface.
     */
    private Surface mRecordingSurface;
    private View mContentView;
    /**
     * Written on the UI thread by the surface callbacks and read on the handler thread, hence
     * volatile.
     */
    private volatile boolean mIsDrawing;
    /**
     * Cleared on the UI thread by the stop broadcast before the handler releases the encoder
     * surface, so drawFrame stops encoding first.
     */
    private volatile boolean mIsRecording;
    private boolean mIsPaused;
    /**
     * nanoTime of the last pause; onRestart measures the time away from it.
     */
    private long mPauseTime;
    /**
     * Total time away, subtracted from encoder timestamps so the recording has no gap where the
     * app was hidden.
     */
    private long mPresentationTimeDelta;
    private IntentFilter mIntentFilter;
    private ActivityBroadcastReceiver mBroadcastReceiver;
    /**
     * Maps raw touch coordinates to display pixels; stays identity if no input device with motion
     * ranges is found.
     */
    private Matrix mEventMatrix = new Matrix();
    private int mPhysicalWidth;
    private int mPhysicalHeight;
    private int mWidthPixels;
    private int mHeightPixels;
    private int mVideoHeight;
    /**
     * Size of the recording viewport, set from the surface_size extra with height adjusted.
     */
    private int mVideoWidth;
    /**
     * When true every override defers to the superclass; a subclass may set it before onCreate to
     * opt out.
     */
    protected boolean mPassThrough = false;
    /**
     * Counts drawn frames; its low bit decides which frames are recorded on fast displays.
     */
    private long mFrameNum;
    private double mDisplayFps;
    private long mRefreshPeriodNanos;

    //set this boolean to true if we are going into a sync match
    private static boolean mIsSyncMatchInProgress;

    /**
     * Static so cleanupSyncMatchState can hide the overlay without an instance.
     */
    private static View mSyncOverlayView;

    /**
     * Captured in onCreate from the requested orientation, before any pass-through return.
     */
    private static boolean sIsPortraitOrientation;

    protected LanravoBaseCordovaActivity() {

    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        mGameViewHolder.setTop(top);
        mGameViewHolder.setBottom(bottom);
        mGameView.setRight(right - left);
        mGameView.setBottom(bottom - top);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mPassThrough) {
            return super.dispatchTouchEvent(ev);
        }
        ev.transform(mEventMatrix);
        mGameViewHolder.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        if (mPassThrough) {
            return super.dispatchKeyEvent(event);
        }
        mGameViewHolder.dispatchKeyEvent(event);
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(@NonNull MotionEvent ev) {
        if (mPassThrough) {
            return super.dispatchGenericMotionEvent(ev);
        }
        mGameViewHolder.dispatchGenericMotionEvent(ev);
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(@NonNull MotionEvent ev) {
        if (mPassThrough) {
            return super.dispatchTrackballEvent(ev);
        }
        mGameViewHolder.dispatchTrackballEvent(ev);
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @SuppressWarnings({"unchecked", "StatementWithEmptyBody"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any early return so isPortraitOrientation is valid in pass-through mode too.
        sIsPortraitOrientation = isPortrait();

        if (mPassThrough) {
            return;
        }

        // One manufacturer and model prefix are always run in pass-through mode.
        if(android.os.Build.MANUFACTURER.equalsIgnoreCase("LGE") && android.os.Build.MODEL.startsWith("LG-H9")) {
            mPassThrough = true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            //Supported by Api levels after Lollipop only
            mPassThrough = true;
        } else if (getIntent().getBooleanExtra(TRANSIENT_ACTIVITY_FLAG, false)) {
            // For transient activities, pass-through is chosen only when the package name contains
            // the given substring.
            mPassThrough = getPackageName().contains("appium");
        } else {
            mPassThrough = false;
        }

        if (mPassThrough) {
            return;
        }

        // The receiver is unregistered on the handler thread in onDestroy.
        mBroadcastReceiver = new ActivityBroadcastReceiver();
        mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver,
                mIntentFilter);

        // The null check keeps a second onCreate on the same instance from starting another
        // thread; the EGL core is created first on that thread so setupOpenGL finds it.
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
            mHandler.post(this::checkEGLCore);
        }
    }

    @SuppressWarnings("deprecation")
    private void createVirtualDisplay(boolean landscape) {
        if (mVirtualDisplay != null || mPassThrough) {
            return;
        }
        DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);

        Point realSize = new Point();
        display.getRealSize(realSize);

        mWidthPixels = realSize.x;
        mHeightPixels = realSize.y;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);


        // At 60 Hz the refresh period is round(1e9 / 60) = 16666667 ns.
        mDisplayFps = display.getRefreshRate();
        mRefreshPeriodNanos = Math.round(1000000000L / mDisplayFps);

        mPhysicalWidth = landscape ? Math.max(metrics.heightPixels, metrics.widthPixels) :
                Math.min(metrics.heightPixels, metrics.widthPixels);

        // The real-size values read above are replaced by the orientation-sorted metrics.
        mWidthPixels = mPhysicalWidth;

        mPhysicalHeight = landscape ? Math.min(metrics.heightPixels, metrics.widthPixels) :
                Math.max(metrics.heightPixels, metrics.widthPixels);

        mHeightPixels = mPhysicalHeight;

        // A touchscreen with motion ranges is preferred; any device with motion ranges is the
        // fallback.
        int[] deviceIds = InputDevice.getDeviceIds();
        InputDevice inputDevice = findTouchScreenDevice(deviceIds);
        if (inputDevice == null)
            inputDevice = findDeviceWithMotionRanges(deviceIds);
        InputDevice.MotionRange xRange;
        InputDevice.MotionRange yRange;

        if (inputDevice != null) {
            InputDevice.MotionRange range0 = inputDevice.getMotionRange(MotionEvent.AXIS_X);
            InputDevice.MotionRange range1 = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
            // the larger touch range maps to the longer side of the display
            if (landscape) {
                if (range0.getMax() > range1.getMax()) {
                    xRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    yRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                } else {
                    xRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    yRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                }
            } else {
                if (range1.getMax() > range0.getMax()) {
                    xRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    yRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                } else {
                    xRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    yRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                }
            }
            // The +1 treats the range maximum as the last index; a touch range of 0..4095 across
            // 2340 pixels gives a scale of 2340 / 4096 ≈ 0.571.
            float scaleX = mWidthPixels / (xRange.getMax() + 1.0f);
            float scaleY = mHeightPixels / (yRange.getMax() + 1.0f);
            mEventMatrix.setScale(scaleX, scaleY);
        }
        // On the first call mVDSurface is still null, since setupOpenGL runs afterwards on the
        // handler thread and then attaches its Surface with setSurface.
        mVirtualDisplay = displayManager.createVirtualDisplay(
                "lanravo",
                mPhysicalWidth, mPhysicalHeight,
                metrics.densityDpi,
                mVDSurface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
    }

    /**
     * Returns the first device that reports a touchscreen source and has at least one motion
     * range, logging each device it checks, or null when none qualifies.
     */
    private InputDevice findTouchScreenDevice(int[] deviceIds) {
        for (int deviceId : deviceIds) {
            InputDevice inputDevice = InputDevice.getDevice(deviceId);
            if ((inputDevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN) != 0 &&
                    inputDevice.getMotionRanges() != null && !inputDevice.getMotionRanges().isEmpty()) {
                ContraUtils.log("REPLAY", "i", "InputDevice passed TouchScreen and MotionRange Test: " + inputDevice.toString());
                return inputDevice;
            }
            else {
                ContraUtils.log("REPLAY", "i", "InputDevice failed TouchScreen Test: " + inputDevice.toString());
            }
        }
        return null;
    }

    /**
     * Returns the first device with any motion range, whatever its source, or null.
     */
    private InputDevice findDeviceWithMotionRanges(int[] deviceIds) {
        for (int deviceId : deviceIds) {
            InputDevice inputDevice = InputDevice.getDevice(deviceId);
            if (inputDevice.getMotionRanges() != null && !inputDevice.getMotionRanges().isEmpty()) {
                return inputDevice;
            }
        }
        return null;
    }

    /**
     * Mark whatever activity/view that is going to contain the Game View as a "SyncActivity"
     */
    public static void setSyncMatchInProgress() {
        // Static, so it affects every instance; it must be set before setContentViewDelegate for
        // the overlay to be shown.
        mIsSyncMatchInProgress = true;
    }

    /**
     * Clean up after a sync match
     */
    public static void cleanupSyncMatchState() {
        //reset sync match state
        mIsSyncMatchInProgress = false;
        // The overlay reference is kept, only hidden, while the overlay's singleton is cleared.
        if(mSyncOverlayView != null){
            mSyncOverlayView.setVisibility(View.GONE);
        }
        SyncOverlayView.clearInstance();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
        super.onResume();
        // Clearing the flag lets onFrameAvailable draw again.
        mIsPaused = false;
        //alert game engine that app is resuming
        if(mIsSyncMatchInProgress) YojimboSyncBridge.onActivityResumed();
        ContraUtils.log(TAG, "d", "RESUME");
    }

    @Override
    protected synchronized void onPause() {
        super.onPause();
        mPauseTime = System.nanoTime();
        mIsPaused = true;
        //alert game engine that app is pausing
        if(mIsSyncMatchInProgress) YojimboSyncBridge.onActivityPaused();
        ContraUtils.log(TAG, "d", "PAUSE");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onRestart() {
        super.onRestart();
        if (mPassThrough) {
            return;
        }
        // Runs only after the activity was stopped; paused at 10 s and restarted at 14 s, the
        // delta grows by 4 s and the next frame at 14.02 s is recorded at 10.02 s.
        mPresentationTimeDelta += System.nanoTime() - mPauseTime;
    }

    /**
     * The SurfaceView holder becomes the visible content, while the game holder is left unattached
     * here so GamePresentation can take it as its own content.
     */
    public void setContentViewDelegate(View view) {
        if (mPassThrough) {
            setContentViewInternal(view);
            return;
        }
        mGameView = view;
        mSurfaceViewHolder = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.getHolder().addCallback(mSurfaceListener);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout gameViewHolder = new FrameLayout(this);
        gameViewHolder.setLayoutParams(layoutParams);
        gameViewHolder.addView(view);
        mGameViewHolder = gameViewHolder;

        //only show the sync overlay if analytics is enabled
        if(mIsSyncMatchInProgress && LanravoPreferences.instance().getSyncAnalyticsStatus() > 0) {
            mSyncOverlayView = SyncOverlayView.getInstance(this, gameViewHolder);
            YojimboSyncBridge.startAnalytics();
        }

        mSurfaceViewHolder.addView(mSurfaceView);
        // Goes through setContentViewInternal because this class's setContentView would wrap the
        // holder a second time.
        setContentViewInternal((mSurfaceViewHolder));
        // Added after the SurfaceView is attached so onLayoutChange sees its real bounds.
        mSurfaceView.addOnLayoutChangeListener(this);

        //tells the game engine that the game view is ready
        GameUtils.gameIsReady();

    }

    /**
     * Inflates without a parent, so the view can be re-parented into the game holder.
     */
    public void setContentViewDelegate(int layoutResId) {
        if (mPassThrough) {
            setContentViewInternal(layoutResId);
            return;
        }
        setContentViewDelegate(getLayoutInflater().inflate(layoutResId, null));
    }

    public void setContentViewInternal(int layoutResId) {
        // Calls the superclass directly, skipping this class's wrapping override.
        super.setContentView(layoutResId);
    }

    /**
     * Surface callbacks for the visible SurfaceView; they create the virtual display and
     * Presentation and start or stop drawing.
     */
    class SurfaceListener implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
            if (mPassThrough) {
                return;
            }

            mIsDrawing = true;
            mHeightPixels = height;

            ContraUtils.log("REPLAY", "i", "Surface Changed: width: " + width + " height: " + height);
            if (mVirtualDisplay == null) {
                ContraUtils.log("REPLAY", "i", "Surface Changed, create display");
                createVirtualDisplay(width > height);
            }

            int location[] = new int[2];
            // Aligns the game holder's top with the SurfaceView's position in the window.
            mSurfaceView.getLocationInWindow(location);
            mGameViewHolder.setTop(location[1]);

            // GL setup runs on the handler thread that owns the EGL core; the Presentation is then
            // created back on the UI thread through the SurfaceView's queue, and only once, since
            // later changes find it non-null.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setupOpenGL(holder.getSurface());
                    mSurfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            VirtualDisplay virtualDisplay = mVirtualDisplay;
                            if (mGamePresentation == null && virtualDisplay != null && virtualDisplay.getDisplay() != null) {
                                mGamePresentation = new GamePresentation(LanravoBaseCordovaActivity.this, virtualDisplay.getDisplay());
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

    private SurfaceListener mSurfaceListener = new SurfaceListener();

    private GamePresentation mGamePresentation;

    /**
     * Shows the game holder on the virtual display; key events sent to it are routed back through
     * the activity so they reach the game holder by the same path.
     */
    private class GamePresentation extends Presentation {

        public GamePresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
            LanravoBaseCordovaActivity.this.dispatchKeyEvent(event);
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
            LanravoBaseCordovaActivity.this.onKeyDown(keyCode, event);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
            LanravoBaseCordovaActivity.this.onKeyUp(keyCode, event);
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            ViewParent parent = mGameViewHolder.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mGameViewHolder);
            }
            setContentView(mGameViewHolder);
            mGameViewHolder.setTop(0);
            mGameViewHolder.setBottom(mSurfaceView.getHeight());
            mGameViewHolder.setRight(mSurfaceView.getWidth());
            setCancelable(false);
        }
    }

    /**
     * Lazily creates the shared core; called only from the handler thread, directly or through
     * setupOpenGL.
     */
    private void checkEGLCore() {
        if (mEglCore == null) {
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        }
    }

    /**
     * Starts recording when handed a Surface and stops it on request; the GL work runs on the
     * handler thread.
     */
    private class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The size's height is recomputed from its width and the SurfaceView's
                            // aspect, then rounded to a multiple of 16: width 720 on a 1080 by
                            // 2340 view gives 1560, and 1560 / 16 = 97.5 rounds to 98, so 1568.
                            mRecordingSurface = intent.getParcelableExtra("surface");
                            Point size = intent.getParcelableExtra("surface_size");

                            size.y = (int) (((double) size.x * mSurfaceView.getHeight()) / mSurfaceView.getWidth());

                            //force the recording to conform to being a multiple of 16.
                            size.y = ((int) Math.round(size.y / 16.0)) * 16;

                            mVideoWidth = size.x;
                            mVideoHeight = size.y;

                            // Without a core the Surface stays pending in mRecordingSurface and
                            // setupOpenGL wraps it later.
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

                // A stop without a running recording is ignored.
                if (!mIsRecording) {
                    return;
                }

                mIsRecording = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Locked on the activity so the reset cannot interleave with onPause
                        // writing mPauseTime. The pause is counted from the stop: a restart after
                        // a stop made while the game was away adds only the time since then.
                        synchronized (LanravoBaseCordovaActivity.this) {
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
                mFullFrameBlit = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTextureId = mFullFrameBlit.createTextureObject();
                mVDSurfaceTexture = new SurfaceTexture(mTextureId);
                // Sized to the virtual display, since mWidthPixels equals mPhysicalWidth after
                // createVirtualDisplay while mHeightPixels may hold the surface height.
                mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mPhysicalHeight);

                // Frame callbacks arrive on the handler thread, where the EGL context is current.
                mVDSurfaceTexture.setOnFrameAvailableListener(this, mHandler);
                mVDSurface = new Surface(mVDSurfaceTexture);

                if (mVirtualDisplay != null) {
                    mVirtualDisplay.setSurface(mVDSurface);
                }
            } catch (RuntimeException e) {
                ContraUtils.log(TAG, "i", "instantiating mFullFrameBlit failed");
            }
        }

        // Picks up a recording Surface that arrived before the core existed.
        if (mRecordingSurface != null) {
            mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
            mRecordingSurface = null;
            mIsRecording = true;
        }
    }

    /**
     * Runs on the handler thread after any RuntimeException while drawing. The encoder releases
     * only its EGL surface and keeps its Surface, so recreate can rebuild it; clearing
     * mFullFrameBlit makes setupOpenGL create a new texture and Surface and attach them to the new
     * display.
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

        ContraUtils.log("REPLAY", "i", "createVirtualDisplay: resetOpenGl: mHeightPixels: " + mHeightPixels + " mWidthPixels: " + mWidthPixels);
        // The orientation is taken from the current pixel sizes, not from the surface.
        createVirtualDisplay(mHeightPixels < mWidthPixels);
        setupOpenGL(mSurfaceView.getHolder().getSurface());
        // A running recording goes on: its EGL surface is made again with the new core.
        if (mIsRecording && mEglCore != null) {
            mEncoderGLSurface.recreate(mEglCore);
        }

        mSurfaceView.post(new Runnable() {
            @Override
            public void run() {
                // Replaces the presentation without dismissing the old one, unless the display
                // could not be recreated; the game view takes focus on this, the UI thread.
                VirtualDisplay virtualDisplay = mVirtualDisplay;
                if (virtualDisplay == null) {
                    return;
                }
                mGamePresentation = new GamePresentation(LanravoBaseCordovaActivity.this, virtualDisplay.getDisplay());
                mGamePresentation.show();
                mGameView.requestFocus();
            }
        });
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {

        if (!mIsDrawing || mIsPaused) {
            surfaceTexture.updateTexImage();
            return;
        }

        drawFrame(surfaceTexture);
    }

    /**
     * Blits the frame to the screen at the SurfaceView's height, then, while recording, into the
     * encoder's viewport; any RuntimeException tears down and rebuilds GL through resetOpengl.
     */
    private void drawFrame(SurfaceTexture surfaceTexture) {
        int height = mSurfaceView.getHeight();

        try {
            mOutputGLSurface.makeCurrent();
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(mTempMatrix);

            GLES20.glViewport(0, 0, mWidthPixels, height);
            mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
            // The screen uses the texture's own timestamp; only the encoder subtracts the pause
            // delta.
            mOutputGLSurface.setPresentationTime(surfaceTexture.getTimestamp());
            if (!mOutputGLSurface.swapBuffers()) {
                GlUtil.checkGlError("swapBuffers");
            }

            // on high refresh rate displays only every other frame is recorded
            if (mIsRecording && (mDisplayFps < 48 || (mFrameNum & 1) != 0) && mEncoderGLSurface != null) {
                mEncoderGLSurface.makeCurrent();
                // Clears the whole encoder surface to opaque black first, so anything outside the
                // video viewport is not stale.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
                mEncoderGLSurface.setPresentationTime(surfaceTexture.getTimestamp() - mPresentationTimeDelta);
                if (!mEncoderGLSurface.swapBuffers()) {
                    GlUtil.checkGlError("swapBuffers");
                }

            }

            // Counted for every drawn frame, recorded or not, which keeps the parity alternating.
            mFrameNum++;
        } catch (RuntimeException e) {
            resetOpengl();
        }
    }

    private static void drawExtra(long frameNum, int width, int height, int windowHeight) {
        if (((frameNum >> 29) % 4) == 0) {
            return;
        }
        GLES20.glClearColor(0.78f, 0.0f, 0.0f, 1.0f);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(height/2, windowHeight - (int) (height * 1.5), width,
                height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Reused for each frame's texture transform, filled by getTransformMatrix before every blit.
     */
    private final float[] mTempMatrix = new float[16];

    /**
     * Hosts the content view after one pass through the main loop by first detaching it from the
     * parent it got.
     */
    private void postSetContentView() {
        // The view was just set as the activity's content, so it must be removed from that parent
        // before setContentViewDelegate adds it to the game holder.
        ViewGroup parent = (ViewGroup) mContentView.getParent();
        parent.removeView(mContentView);
        setContentViewDelegate(mContentView);
    }

    @Override
    public void setContentView(View view) {
        if (mPassThrough) {
            super.setContentView(view);
            return;
        }
        mContentView = view;
        super.setContentView(mContentView);
        mContentView.invalidate();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                postSetContentView();
            }
        }, 0);

    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (mPassThrough) {
            super.setContentView(view, params);
            return;
        }
        setContentView(view);
    }

    @Override
    public void setContentView(int layoutResId) {
        if (mPassThrough) {
            super.setContentView(layoutResId);
            return;
        }
        setContentView(getLayoutInflater().inflate(layoutResId, null));
    }

    public View findViewByIdInternal(int id) {
        // Calls the superclass lookup directly, skipping any subclass override.
        return super.findViewById(id);
    }

    public void setContentViewInternal(View view) {
        super.setContentView(view);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPassThrough) {
            return;
        }

        if (mGamePresentation != null) {
            mGamePresentation.dismiss();
            mGamePresentation = null;
        }

        mGameViewHolder = null;
        mSurfaceView = null;
        if (mHandler != null && !getPackageName().contains("appium")) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOutputGLSurface != null) {
                            mOutputGLSurface.release();
                            mOutputGLSurface = null;
                        }

                        if (mVirtualDisplay != null) {
                            mVirtualDisplay.release();
                        }

                        LocalBroadcastManager.getInstance(LanravoBaseCordovaActivity.this).unregisterReceiver(mBroadcastReceiver);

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
                        mHandler.getLooper().quit();
                    }
                });
            }
        }
    }

    private boolean isPortrait() {
        // Only the four landscape constants count as landscape; unspecified, sensor and any other
        // value count as portrait.
        int orientation = getRequestedOrientation();
        return orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
                orientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE &&
                orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE &&
                orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * Static, so it reflects the most recent onCreate of any instance.
     */
    public static boolean isPortraitOrientation() {
        return sIsPortraitOrientation;
    }
}
