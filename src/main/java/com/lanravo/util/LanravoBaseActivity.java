/*
 * Hosts a game's content view on a virtual display instead of the window, unless pass-through is
 * on, in which case each override defers to the standard activity. The content view is wrapped in
 * a holder, the window shows only a SurfaceView, and surfaceChanged builds a presentation-capable
 * VirtualDisplay sized to the screen plus a Presentation that takes over the holder. The display
 * renders into a SurfaceTexture, and a background handler thread blits its frames with OpenGL onto
 * the SurfaceView. While a replay recording runs, the same thread also blits them onto an encoder
 * surface that arrives by local broadcast. Input reaching the activity is rescaled and forwarded
 * to the holder, and static flags tie sync-match analytics to the lifecycle.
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
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
 * GL objects are created, used and released on one handler thread, and onFrameAvailable runs there
 * too. Views, the presentation and the first virtual display are handled on the UI thread; a draw
 * failure rebuilds the display from the handler thread.
 */
public class LanravoBaseActivity extends AppCompatActivity implements SurfaceTexture.OnFrameAvailableListener,
        View.OnLayoutChangeListener {

    private static final String TAG = "LanravoActivity";
    public static final String EXIT_MATCH_INTENT_EXTRA = "com.lanravo.sdk.EXIT_MATCH";
    public static final String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
    public static final String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";

    private ViewGroup mGameViewHolder;
    private View mGameView;
    private boolean mIsPaused;
    private SurfaceView mSurfaceView;
    private Surface mVDSurface;
    private Handler mHandler;
    private VirtualDisplay mVirtualDisplay;
    private int mWidthPixels;
    private int mHeightPixels;
    private double mDisplayFps;
    private long mRefreshPeriodNanos;
    private WindowSurface mEncoderGLSurface;
    private ViewGroup mSurfaceViewHolder;
    private IntentFilter mIntentFilter;
    private ActivityBroadcastReceiver mBroadcastReceiver;
    private EglCore mEglCore;
    private Surface mRecordingSurface;
    /**
     * Volatile because surfaceChanged and surfaceDestroyed write it on the UI thread while
     * setupOpenGL and onFrameAvailable read it on the handler thread.
     */
    private volatile boolean mIsDrawing;
    /**
     * Set true on the handler thread when an encoder surface is built, set false on the main
     * thread by the stop broadcast, and read by drawFrame on the handler thread.
     */
    private volatile boolean mIsRecording;
    private FullFrameRect mFullFrameBlit;
    private WindowSurface mOutputGLSurface;
    private int mTextureId;
    private SurfaceTexture mVDSurfaceTexture;
    /**
     * Identity until createVirtualDisplay finds an input device with motion ranges and sets a
     * scale.
     */
    private Matrix mEventMatrix = new Matrix();
    private View mContentView;
    private int mVideoWidth;
    private int mVideoHeight;
    private long mPauseTime;
    /**
     * Counts drawn frames; its low bit decides which frames reach the encoder on fast displays.
     */
    private long mFrameNum;
    /**
     * Nanoseconds spent away between onPause and onRestart, subtracted from encoder timestamps so
     * the recording shows no gap.
     */
    private long mPresentationTimeDelta;
    private GamePresentation mGamePresentation;
    private SurfaceListener mSurfaceListener = new SurfaceListener();
    private final float[] mTempMatrix = new float[16];
    /**
     * Static, so isPortraitOrientation reports the requested orientation of the most recently
     * created instance.
     */
    private static boolean sIsPortraitOrientation;
    private int mPhysicalWidth;
    private int mPhysicalHeight;
    /**
     * Static sync state shared by every instance: the flag makes onResume and onPause notify
     * YojimboSyncBridge and lets setContentViewDelegate attach the overlay.
     */
    private static View mSyncOverlayView;
    private static boolean mIsSyncMatchInProgress;

    static NativeActivity dummy;

    /**
     * A subclass that sets this before super.onCreate skips the device checks and all virtual
     * display setup.
     */
    protected boolean mPassThrough = false;


    protected LanravoBaseActivity() {}


    /**
     * Registered on the SurfaceView, so these bounds are the SurfaceView's. Example: left 0, top
     * 63, right 1080, bottom 2340 gives the game view a right edge of 1080 and a bottom edge of
     * 2277.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom)
    {
        mGameViewHolder.setTop(top);
        mGameViewHolder.setBottom(bottom);
        mGameView.setRight(right - left);
        mGameView.setBottom(bottom - top);
    }

    /**
     * Touches are rescaled by mEventMatrix and sent straight to the holder, which lives in the
     * presentation; returning true keeps the activity's own view tree from handling them too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (mPassThrough) {
            return super.dispatchTouchEvent(motionEvent);
        }
        motionEvent.transform(mEventMatrix);
        mGameViewHolder.dispatchTouchEvent(motionEvent);
        return true;
    }

    /**
     * Unlike touches, key events are forwarded without the matrix; the generic-motion and
     * trackball overrides below do the same.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (mPassThrough) {
            return super.dispatchKeyEvent(keyEvent);
        }
        mGameViewHolder.dispatchKeyEvent(keyEvent);
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        if (mPassThrough) {
            return super.dispatchGenericMotionEvent(motionEvent);
        }
        mGameViewHolder.dispatchGenericMotionEvent(motionEvent);
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        if (mPassThrough) {
            return super.dispatchTrackballEvent(motionEvent);
        }
        mGameViewHolder.dispatchTrackballEvent(motionEvent);
        return true;
    }


    /**
     * Records the requested orientation before any early return, so it is valid in pass-through
     * too. The branches below are tried in order and only the first match applies, so the appium
     * package check is reached only when the intent carries TRANSIENT_ACTIVITY_FLAG as true.
     */
    @Override @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sIsPortraitOrientation = isPortrait();
        if (mPassThrough) {
            return;
        }

        // Fall back to pass-through on unsupported devices and environments:
        if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.startsWith("LG-H9")) {
            mPassThrough = true;

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mPassThrough = true;
        }
        else if (!getIntent().getBooleanExtra(TRANSIENT_ACTIVITY_FLAG, false)) {
            mPassThrough = false;
        }
        else if(getPackageName().contains("appium")) {
            mPassThrough = true;
        }

        if (mPassThrough) {
            return;
        }

        // Local broadcasts arrive on the main thread; the receiver hands its GL work to mHandler.
        mBroadcastReceiver = new ActivityBroadcastReceiver();
        mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);

        // The handler thread is created once per instance. Building the EGL core on it keeps the
        // core on the thread that later makes its surfaces current and draws.
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
            mHandler.post(this::checkEGLCore);
        }
    }

    /**
     * Does nothing once a display exists or in pass-through; resetOpengl clears mVirtualDisplay
     * first to force a rebuild. On the first call from surfaceChanged, mVDSurface is still null
     * because setupOpenGL has not run yet, and setupOpenGL attaches it later with setSurface.
     */
    private void createVirtualDisplay(boolean isLandscape) {
        if (mVirtualDisplay != null || mPassThrough) {
            return;
        }

        final DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);

        Point size = new Point();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getRealSize(size);
        mWidthPixels = size.x;
        mHeightPixels = size.y;

        display.getRealMetrics(metrics);
        mDisplayFps = display.getRefreshRate();
        // Example: 60 Hz gives round(1e9 / 60) = 16,666,667 ns.
        mRefreshPeriodNanos = Math.round(1e9 / mDisplayFps);

        // The long side becomes the width in landscape and the height otherwise. A 1080 x 2340
        // screen gives 2340 x 1080 in landscape and 1080 x 2340 in portrait, overwriting the
        // getRealSize values above.
        mPhysicalWidth = isLandscape ? Math.max(metrics.heightPixels, metrics.widthPixels) :
                Math.min(metrics.heightPixels, metrics.widthPixels);
        mWidthPixels = mPhysicalWidth;
        mPhysicalHeight = isLandscape ? Math.min(metrics.heightPixels, metrics.widthPixels) :
                Math.max(metrics.heightPixels, metrics.widthPixels);
        mHeightPixels = mPhysicalHeight;


        // A touchscreen with motion ranges is preferred; failing that, the first device reporting
        // any motion ranges supplies the scale.
        int[] inputDeviceIds = InputDevice.getDeviceIds();
        final InputDevice touchScreen = findTouchScreenDevice(inputDeviceIds);
        final InputDevice device;

        if (touchScreen == null) {
            device = findDeviceWithMotionRanges(inputDeviceIds);
        } else {
            device = touchScreen;
        }

        // Scale touch input from the device's motion ranges to the display size
        if (device != null) {
            InputDevice.MotionRange range1 = device.getMotionRange(MotionEvent.AXIS_X);
            InputDevice.MotionRange range2 = device.getMotionRange(MotionEvent.AXIS_Y);

            InputDevice.MotionRange xRange;
            InputDevice.MotionRange yRange;
            // The axis with the larger maximum is treated as the long side: it becomes x in
            // landscape and y in portrait. This swaps the axes when the device reports them the
            // other way round.
            if (isLandscape) {
                if (range1.getMax() > range2.getMax()) {
                    xRange = device.getMotionRange(MotionEvent.AXIS_X);
                    yRange = device.getMotionRange(MotionEvent.AXIS_Y);
                }
                else {
                    xRange = device.getMotionRange(MotionEvent.AXIS_Y);
                    yRange = device.getMotionRange(MotionEvent.AXIS_X);
                }
            }
            else {
                if (range2.getMax() > range1.getMax()) {
                    xRange = device.getMotionRange(MotionEvent.AXIS_X);
                    yRange = device.getMotionRange(MotionEvent.AXIS_Y);
                }
                else {
                    xRange = device.getMotionRange(MotionEvent.AXIS_Y);
                    yRange = device.getMotionRange(MotionEvent.AXIS_X);
                }
            }

            // Maximum plus one is the count of raw positions, so the scale is pixels per position.
            // Example: 1080 px over a range max of 4095 gives 1080 / 4096 ≈ 0.264, and a max of
            // 1079 gives exactly 1.0.
            final float scaleX = mWidthPixels / (xRange.getMax() + 1);
            final float scaleY = mHeightPixels / (yRange.getMax() + 1);
            mEventMatrix.setScale(scaleX, scaleY);
        }

        // The PRESENTATION flag allows a Presentation window on the display, and OWN_CONTENT_ONLY
        // stops it mirroring other displays. The density is copied from the real screen so the
        // game lays out as it would there.
        mVirtualDisplay = displayManager.createVirtualDisplay("lanravo", mPhysicalWidth, mPhysicalHeight,
                metrics.densityDpi, mVDSurface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
    }

    /**
     * Returns the first device with the touchscreen source bit and a non-empty motion range list,
     * logging each device tested; returns null if none qualifies.
     */
    private InputDevice findTouchScreenDevice(int[] inputDeviceIds) {
        InputDevice device = null;
        for (int i = 0, len = inputDeviceIds.length; i < len; i++) {
            device = InputDevice.getDevice(inputDeviceIds[i]);
            if ((device.getSources() & InputDevice.SOURCE_TOUCHSCREEN) != 0 &&
                    device.getMotionRanges() != null && !device.getMotionRanges().isEmpty()) {
                ContraUtils.log("REPLAY", "i", "InputDevice passed TouchScreen and MotionRange Test: " + device.toString());
                return device;
            }
            ContraUtils.log("REPLAY", "i", "InputDevice failed TouchScreen Test: " + device.toString());
        }
        return null;
    }

    /**
     * Fallback with no source check: returns the first device with any motion ranges, or null.
     */
    private InputDevice findDeviceWithMotionRanges(int[] inputDeviceIds) {
        InputDevice device = null;
        for (int i = 0, len = inputDeviceIds.length; i < len; i++) {
            device = InputDevice.getDevice(inputDeviceIds[i]);
            if (device.getMotionRanges() != null && !device.getMotionRanges().isEmpty()) {
                return device;
            }
        }
        return null;
    }

    /**
     * Stays set for every instance until cleanupSyncMatchState.
     */
    public static void setSyncMatchInProgress() {
        mIsSyncMatchInProgress = true;
    }

    /**
     * Hides any overlay attached by setContentViewDelegate and drops the overlay singleton.
     */
    public static void cleanupSyncMatchState() {
        mIsSyncMatchInProgress = false;

        if (mSyncOverlayView != null)
            mSyncOverlayView.setVisibility(View.GONE);

        SyncOverlayView.clearInstance();
    }


    @Override @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
        super.onResume();
        mIsPaused = false;

        // Follows the static flag only, so the notification also fires in pass-through mode.
        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityResumed();
        }

        ContraUtils.log(TAG, "d", "RESUME");
    }

    // synchronized so it does not conflict with onFrameAvailable as it happens in another thread
    @Override
    protected synchronized void onPause() {
        super.onPause();
        // onRestart measures time away from this timestamp, and mIsPaused makes onFrameAvailable
        // skip drawing meanwhile.
        mPauseTime = System.nanoTime();
        mIsPaused = true;

        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityPaused();
        }

        ContraUtils.log(TAG, "d", "PAUSE");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!mPassThrough) {
            // Example: returning 5 s after onPause adds 5,000,000,000 ns, so encoder timestamps
            // resume where they stopped instead of jumping ahead.
            mPresentationTimeDelta += (System.nanoTime() - mPauseTime);
        }
    }

    public void setContentViewDelegate(View contentView) {
        if (mPassThrough) {
            setContentViewInternal(contentView);
            return;
        }
        // The window gets only a SurfaceView in its own FrameLayout. The given view goes into a
        // separate full-size holder, which GamePresentation later moves onto the virtual display.
        mGameView = contentView;


        mSurfaceViewHolder = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.getHolder().addCallback(mSurfaceListener);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout gameViewHolder = new FrameLayout(this);
        gameViewHolder.setLayoutParams(layoutParams);
        gameViewHolder.addView(contentView);

        mGameViewHolder = gameViewHolder;

        // The overlay is attached to the game holder, so it shows inside the presentation. This
        // only happens while a sync match is flagged and the stored analytics status is positive.
        if (mIsSyncMatchInProgress && LanravoPreferences.instance().getSyncAnalyticsStatus() > 0) {
            mSyncOverlayView = SyncOverlayView.getInstance(this, gameViewHolder);
            YojimboSyncBridge.startAnalytics();
        }

        mSurfaceViewHolder.addView(mSurfaceView);

        setContentViewInternal(mSurfaceViewHolder);

        // SurfaceView layout changes are mirrored onto the holder and game view by onLayoutChange.
        mSurfaceView.addOnLayoutChangeListener(this);
        GameUtils.gameIsReady();
    }

    public void setContentViewDelegate(int contentId) {
        if (mPassThrough) {
            setContentViewInternal(contentId);
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a null root yields a view with no parent, which the holder's addView
        // needs.
        View contentView = inflater.inflate(contentId, null);
        setContentViewDelegate(contentView);
        return;
    }

    public void setContentViewInternal(int contentId) {
        super.setContentView(contentId);
    }

    /**
     * Called both from the task posted in onCreate and from setupOpenGL, which rebuilds the core
     * after resetOpengl has cleared it.
     */
    private void checkEGLCore() {
        if (mEglCore == null) {
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPassThrough) {
            return;
        }

        // The presentation is dismissed at once on the UI thread, while every GL and display
        // release is posted to the handler thread that owns them.
        if (mGamePresentation != null) {
            mGamePresentation.dismiss();
            mGamePresentation = null;
        }
        mGameViewHolder = null;
        mSurfaceView = null;
        if (mHandler == null && getPackageName().contains("appium")) {
            return;
        }

        if (mHandler != null) {
            // Surfaces and the texture are freed before the EGL core they were made with, and the
            // task ends by quitting the thread's looper.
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

                    LocalBroadcastManager.getInstance(LanravoBaseActivity.this).unregisterReceiver(mBroadcastReceiver);

                    if (mEncoderGLSurface != null) {
                        mEncoderGLSurface.release();
                        mEncoderGLSurface = null;
                        mIsRecording = false;
                    }

                    if (mFullFrameBlit != null ) {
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
                    // Ends the handler thread; later posts to mHandler are not run.
                    mHandler.getLooper().quit();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupOpenGL(Surface surface) {
        // Stops here once surfaceDestroyed has cleared mIsDrawing.
        if (!mIsDrawing) return;

        checkEGLCore();

        // Each part is built only when missing: the screen's window surface first, then the blit
        // program, external texture and SurfaceTexture whose Surface feeds the virtual display.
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
                // Uses the width and physical height chosen in createVirtualDisplay, so texture
                // buffers match the display size.
                mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mPhysicalHeight);
                // Passing mHandler makes onFrameAvailable run on the handler thread, where this
                // context is used.
                mVDSurfaceTexture.setOnFrameAvailableListener(this, mHandler);
                mVDSurface = new Surface(mVDSurfaceTexture);
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.setSurface(mVDSurface);
                }
            } catch (RuntimeException e) {
                ContraUtils.log(TAG, "i", "instantiating mFullFrameBlit failed");
            }
        }

        // A recording surface that arrived before the EGL core existed was parked by the receiver
        // and is wrapped here.
        if (mRecordingSurface != null) {
            mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
            mRecordingSurface = null;
            mIsRecording = true;
        }
    }

    /**
     * Called from drawFrame on the handler thread after a GL exception. It drops the core and the
     * virtual display, clears the screen surface, blit and pending recording surface, then
     * rebuilds them. Only the encoder's EGL surface is released; its WindowSurface object is kept
     * so a running recording can be recreated.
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
        ContraUtils.log("REPLAY", "i", "createVirtualDisplay: resetOpenGl: mHeightPixels: " + mHeightPixels
                + " mWidthPixels: " + mWidthPixels);
        // Orientation comes from the stored size: mHeightPixels holds the last surface height and
        // mWidthPixels the display width, so 2340 by 1080 counts as landscape.
        createVirtualDisplay(mHeightPixels < mWidthPixels);
        setupOpenGL(mSurfaceView.getHolder().getSurface());
        // A running recording goes on: its EGL surface is made again with the new core.
        if (mIsRecording && mEglCore != null) {
            mEncoderGLSurface.recreate(mEglCore);
        }
        // The presentation must be created on the UI thread, so it is posted to the surface view
        // after the rebuild; the game view takes focus there too.
        mSurfaceView.post(new Runnable() {
            @Override
            public void run() {
                VirtualDisplay virtualDisplay = mVirtualDisplay;
                if (virtualDisplay == null) {
                    return;
                }
                Display display = virtualDisplay.getDisplay();
                mGamePresentation = new GamePresentation(LanravoBaseActivity.this, display);
                mGamePresentation.show();
                mGameView.requestFocus();
            }
        });
    }

    // synchronized so it does not conflict with onPause as it happens in another thread
    /**
     * Gets called every time when we receive a new frame on the Surface.
     * @param surfaceTexture
     */
    @Override
    public synchronized void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // onPause sets mIsPaused under the same lock, so no frame is drawn after onPause has
        // returned.
        if (mIsDrawing && !mIsPaused) {
            drawFrame(surfaceTexture);
        } else {
            //Write the frame from SurfaceTexture to the Surface.
            //If we do not do that then the VD does not push more frames
            //Also we have to do that even if the frame will not be used.
            //It does not work if we make a new SurfaceTexture and update
            //the tex image there.
            surfaceTexture.updateTexImage();
        }
    }

    /**
     * Blits the newest display frame to the screen and possibly to the encoder, with the same
     * texture transform for both. The screen viewport is mWidthPixels by the SurfaceView's current
     * height. Any RuntimeException here leads to resetOpengl.
     */
    private void drawFrame(final SurfaceTexture surfaceTexture) {

        final int height = mSurfaceView.getHeight();

        try {
            mOutputGLSurface.makeCurrent();
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(mTempMatrix);
            GLES20.glViewport(0, 0, mWidthPixels, height);
            mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
            // Screen frames keep the raw SurfaceTexture timestamp; only the encoder copy is
            // shifted by mPresentationTimeDelta.
            mOutputGLSurface.setPresentationTime(surfaceTexture.getTimestamp());

            if (!mOutputGLSurface.swapBuffers()) {
                GlUtil.checkGlError("swapBuffers");
            }
            // On high refresh rate displays only every second frame goes to the encoder
            if (mIsRecording && (mDisplayFps < 48.0 || (mFrameNum & 1L) != 0L) && mEncoderGLSurface != null) {
                mEncoderGLSurface.makeCurrent();
                GLES20.glClearColor(0, 0, 0, 1);
                // This clears the encoder frame to opaque black before the blit, which keeps
                // letterbox areas from holding stale pixels when the video size differs from the
                // screen.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // The viewport uses the video size computed from the start broadcast, scaling the
                // frame to the recording resolution.
                GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
                mEncoderGLSurface.setPresentationTime(surfaceTexture.getTimestamp() - mPresentationTimeDelta);
                if (!mEncoderGLSurface.swapBuffers()) {
                    GlUtil.checkGlError("swapBuffers");
                }
            }
            // Advances only after a successful draw, since an exception skips straight to the
            // catch.
            mFrameNum++;
        } catch (RuntimeException e) {
            resetOpengl();
        }
    }

    /**
     * Static and stateless. frameNum >> 29 keeps bits 29 and up, so any count below 2^29
     * (536,870,912) returns without drawing. Otherwise it clears a width x height scissor box to
     * dark red, offset height/2 from the left with its bottom edge 1.5 heights below the window
     * top, because GL's y axis starts at the bottom.
     */
    private static void drawExtra(long frameNum, int width, int height, int windowHeight) {

        if ((frameNum >> 29) % 4 == 0) {
            return;
        }

        GLES20.glClearColor(0.78f, 0.0f, 0.0f, 1.0f);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(height / 2, windowHeight - (int)(height * 1.5), width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }


    /**
     * Runs one main-loop pass after setContentView: it detaches the view the window just showed
     * and passes it to setContentViewDelegate for wrapping.
     */
    private void postSetContentView() {
        ((ViewGroup)mContentView.getParent()).removeView(mContentView);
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
        // new Handler() binds to the calling thread's looper, the UI thread in normal use, so the
        // re-parenting runs there with no delay.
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
        // In full mode the params are not applied; the view takes the single-argument path.
        setContentView(view);
    }


    @Override
    public void setContentView(int layoutId) {

        if (mPassThrough) {
            super.setContentView(layoutId);
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(layoutId, null);
        setContentView(view);
    }


    /**
     * Reaches the plain activity implementation, bypassing this class's overrides, as
     * setContentViewInternal and findViewByIdInternal also do.
     */
    public View findViewByIdInternal(int id) {
        return super.findViewById(id);
    }

    public void setContentViewInternal(View view) {
        super.setContentView(view);
    }

    /**
     * SurfaceView callbacks, on the UI thread. surfaceChanged starts drawing and creates the
     * virtual display once, then posts GL setup to the handler thread. That thread in turn posts
     * presentation creation back to the UI thread.
     */
    class SurfaceListener implements SurfaceHolder.Callback {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            if (mPassThrough) {
                return;
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
            if (mPassThrough) {
                return;
            }
            mIsDrawing = true;
            // Only the height comes from the surface; a first createVirtualDisplay call overwrites
            // it with the physical height.
            mHeightPixels = height;
            ContraUtils.log("REPLAY", "i", "Surface Changed: " + "width: " + width + " height: " + height);
            if (mVirtualDisplay == null) {
                ContraUtils.log("REPLAY", "i", "Surface Changed, create display");
                // Landscape is judged by the surface's own shape, so 2340 x 1080 is landscape.
                createVirtualDisplay(width > height);
            }

            int[] location = new int[2];
            mSurfaceView.getLocationInWindow(location);
            mGameViewHolder.setTop(location[1]);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setupOpenGL(holder.getSurface());
                    // Posted after setupOpenGL, so the display already has its texture surface
                    // when the presentation appears.
                    mSurfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            VirtualDisplay virtualDisplay = mVirtualDisplay;
                            // The null check keeps repeated surfaceChanged calls from making a
                            // second presentation.
                            if (mGamePresentation == null && virtualDisplay != null && virtualDisplay.getDisplay() != null) {
                                mGamePresentation = new GamePresentation(LanravoBaseActivity.this, virtualDisplay.getDisplay());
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
            // Once this is false, setupOpenGL returns early and onFrameAvailable only consumes
            // frames until a new surface arrives.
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
     * Dialog on the virtual display that holds the game holder. Key input it receives goes back to
     * the activity's handlers, so keys follow one path whichever window gets them.
     */
    private class GamePresentation extends Presentation {
        public GamePresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
            LanravoBaseActivity.this.dispatchKeyEvent(event);
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
            LanravoBaseActivity.this.onKeyDown(keyCode, event);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
            LanravoBaseActivity.this.onKeyUp(keyCode, event);
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // A view can have only one parent, so the holder is detached from the activity layout
            // or any earlier parent first.
            ViewParent parent = mGameViewHolder.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mGameViewHolder);
            }


            setContentView(mGameViewHolder);
            mGameViewHolder.setTop(0);
            // Sized to the SurfaceView so the game lays out at the on-screen size.
            mGameViewHolder.setBottom(mSurfaceView.getHeight());
            mGameViewHolder.setRight(mSurfaceView.getWidth());
            // The back key cannot dismiss the dialog; keys reach the activity through the
            // forwarding overrides instead.
            setCancelable(false);
        }
    }

    /**
     * Handles the two replay actions registered in onCreate. The start action's extras carry the
     * encoder surface and a requested size, and the encoder surface is built on the handler thread
     * when the EGL core exists.
     */
    private class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mRecordingSurface = intent.getParcelableExtra("surface");
                            Point recordingSize = intent.getParcelableExtra("surface_size");
                            // The width is kept and the height follows the SurfaceView's aspect
                            // ratio, then is rounded to a multiple of 16. Example: width 720 on a
                            // 1080 x 2340 view gives 1560, and round(97.5) = 98 gives 1568.
                            recordingSize.y = (int) (recordingSize.x * (double) mSurfaceView.getHeight() / mSurfaceView.getWidth());
                            recordingSize.y = (int) Math.round(recordingSize.y / 16.0) * 16;
                            mVideoWidth = recordingSize.x;
                            mVideoHeight = recordingSize.y;
                            // Without a core the surface stays in mRecordingSurface and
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
                if (!mIsRecording) {
                    return;
                }
                // Cleared on the main thread before the release is posted, so drawFrame stops
                // feeding the encoder as soon as it reads the flag. The release runs on the
                // handler thread that uses the surface.
                mIsRecording = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LanravoBaseActivity.this) {
                            // Counted from the stop: a restart after a stop made while the game was
                            // away adds only the time since then.
                            mPauseTime = System.nanoTime();
                            mPresentationTimeDelta = 0L;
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

    private boolean isPortrait() {
        // Any requested orientation other than the four landscape constants counts as portrait,
        // including unspecified.
        int orientation = getRequestedOrientation();
        return orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
                orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE &&
                orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE &&
                orientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    public static boolean isPortraitOrientation() {
        return sIsPortraitOrientation;
    }
}
