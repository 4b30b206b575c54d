/*
 * When replay recording is on, this activity makes the Unity player render into an offscreen
 * SurfaceTexture instead of directly into its SurfaceView. Each frame is then copied to the real
 * screen and, on every other frame, to a video recording surface. The SurfaceView's holder is
 * replaced by LanravoSurfaceHolder, so platform surface events reach it first and reach the
 * player's callbacks afterwards. EGL and GL work is posted to one handler thread. State that
 * thread shares with the receiver and the surface callbacks is guarded by locking the activity.
 * When recording is off, surfaces and callbacks pass straight through.
 */
package com.lanravo.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.MatchInfo;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ReplayUtil;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Of the lifecycle and input methods overridden below, those not tied to recording or match sync
 * only defer to the Unity player activity.
 */
public class UnityGameActivity extends UnityPlayerActivity {
    // OpenGL & SurfaceTexture related variables
    private SurfaceView mSurfaceView;
    /**
     * The wrapper installed into the SurfaceView; it also listens for frames from mSurfaceTexture.
     */
    private LanravoSurfaceHolder mSurfaceHolder;
    /**
     * Draws the external texture mTextureId into whichever EGL surface is current; it is built
     * once per initOpenGL and set to null by releaseOpenGL.
     */
    private FullFrameRect mFrameBlit;
    private EglCore mEglCore;
    private int mTextureId;
    /**
     * Receives the player's frames while recording; mSurfaceTextureSurface is the Surface handed
     * out by getSurface in that mode.
     */
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurfaceTextureSurface;
    /**
     * mOutputSurface is the real SurfaceView surface, and mOutputEGLSurface is the EGL window over
     * it that frames are copied to.
     */
    private EGLSurface mOutputEGLSurface;
    private Surface mOutputSurface;
    /**
     * Looper thread created on the first recording request; surface setup, frame drawing and
     * release are posted to it, so the EGL context stays on one thread.
     */
    private Handler mHandler;
    /**
     * Written on surface create and destroy, and read on the GL thread in onFrameAvailable;
     * volatile makes each write visible there.
     */
    volatile boolean mIsDrawing;
    private int mWidth, mHeight;
    /**
     * Reused on every frame to hold the SurfaceTexture transform without allocating.
     */
    private float[] mTempMatrix = new float[16];

    // Recording related variables
    private EGLSurface mRecordingEGLSurface;
    /**
     * Surface and size that arrived before mEglCore existed; initOpenGL applies them later.
     */
    private Surface mRecordingSurface;
    private Point mRecordingSize;
    /**
     * True from setupRecordingSurface until the stop broadcast; it gates the recording draw and
     * the stop handling.
     */
    private boolean mIsRecording;
    /**
     * Recording size computed in setupRecordingSurface and used as the viewport for recorder
     * draws.
     */
    private int mVideoWidth, mVideoHeight;
    /**
     * Counts frames drawn to the screen; only even counts also go to the recorder, so a 60 fps
     * display records about 30 fps.
     */
    private int mFrameNum;
    /**
     * Set from the launch intent and recomputed in onStart; read through isUsingRecordingSurface.
     */
    boolean mShouldRecord = false;

    // Receives the recording broadcasts; the IntentFilter limits it to the recording actions
    BroadcastReceiver mBroadcastReceiver;
    IntentFilter mIntentFilter;

    /**
     * Set only by the stop-recording broadcast and consumed by the next onStop.
     */
    boolean mIsExiting;

    final static String TAG = "UnityGameActivity";

    /**
     * The receiver and the intent are handled before super.onCreate, so the recording flag and the
     * GL thread are already in place when the superclass starts.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        mBroadcastReceiver = new ActivityBroadcastReceiver();

        mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");
        // A local broadcast receiver; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);

        // Read whether replays should be recorded
        processIntent(getIntent());

        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on the GL thread from surfaceCreated and needs mEglCore and mOutputSurface to be set.
     * Because the texture is created only while mFrameBlit is null, a re-created screen surface
     * keeps the same SurfaceTexture and the same Surface the player draws into.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initOpenGL() {
        ContraUtils.log(TAG, "d", "OpenGL INITED");
        mOutputEGLSurface = mEglCore.createWindowSurface(mOutputSurface);
        mEglCore.makeCurrent(mOutputEGLSurface);

        if (mFrameBlit == null) {
            // The TEXTURE_EXT program samples an external texture, which is the kind a
            // SurfaceTexture fills.
            mFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            mTextureId = mFrameBlit.createTextureObject();

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            mSurfaceTexture = new SurfaceTexture(mTextureId);
            // The handler argument makes frame callbacks arrive on the GL thread, where the
            // context is current.
            mSurfaceTexture.setOnFrameAvailableListener(mSurfaceHolder, mHandler);
            mSurfaceTextureSurface = new Surface(mSurfaceTexture);
        }

        // Attempt to setup recording
        if (mRecordingSurface != null) {
            // Applies a surface that came in early; setupRecordingSurface clears
            // mRecordingSurface, so it is used once.
            setupRecordingSurface(mRecordingSurface, mRecordingSize);
        }
    }

    /**
     * Locked against onFrameAvailable and the receiver. It frees the EGL surfaces, the texture and
     * the blitter but not mEglCore itself, which onDestroy releases. The nulled fields make the
     * next initOpenGL rebuild the texture.
     */
    private synchronized void releaseOpenGL() {
        // Nothing to release without an EGL context
        if (mEglCore == null) return;

        ContraUtils.log(TAG, "d", "OpenGL RELEASED");
        if (mOutputEGLSurface != null) {
            mEglCore.releaseSurface(mOutputEGLSurface);
        }
        mOutputEGLSurface = null;

        if (mSurfaceTextureSurface != null) {
            mSurfaceTextureSurface.release();
        }
        mSurfaceTextureSurface = null;

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }

        mSurfaceTexture = null;
        mTextureId = 0;

        if (mFrameBlit != null) {
            mFrameBlit.release(false);
        }
        mFrameBlit = null;

        if (mRecordingEGLSurface != null) {
            mEglCore.releaseSurface(mRecordingEGLSurface);
        }

        mOutputSurface = null;
        mRecordingEGLSurface = null;
    }

    /**
     * Depth-first search in child order; it returns the first SurfaceView found, or null when the
     * tree holds none.
     */
    private SurfaceView findSurfaceView(View v) {
        if (v instanceof SurfaceView) {
            return (SurfaceView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurfaceView(group.getChildAt(i));
                if (found != null) return found;

            }
        }
        return null;
    }

    /**
     * Reflection swaps the SurfaceView's private holder for a LanravoSurfaceHolder. Existing
     * callbacks move to the wrapper, and the wrapper registers itself on the original holder, so
     * every real surface event passes through it first. Any reflection failure is only printed,
     * and the view keeps its original holder.
     */
    private void setupSurfaceView() {
        View contentView = findViewById(android.R.id.content);
        ContraUtils.log(TAG, "d", "SETUP SURFACE");

        mSurfaceView = findSurfaceView(contentView);
        if (mSurfaceView != null) {
            try {
                // These are the private field and hidden method of the platform SurfaceView; if
                // either is missing, the catch leaves the view's holder in place.
                Field field = SurfaceView.class.getDeclaredField("mSurfaceHolder");
                field.setAccessible(true);

                SurfaceHolder currentHolder = (SurfaceHolder) field.get(mSurfaceView);
                mSurfaceHolder = new LanravoSurfaceHolder(currentHolder);

                Method method = SurfaceView.class.getDeclaredMethod("getSurfaceCallbacks");
                method.setAccessible(true);

                SurfaceHolder.Callback[] surfaceCallbacks = (SurfaceHolder.Callback[]) method.invoke(mSurfaceView);

                // Each callback is moved rather than copied, so it gets one call per event,
                // through the wrapper.
                for (SurfaceHolder.Callback callback : surfaceCallbacks) {
                    currentHolder.removeCallback(callback);
                    mSurfaceHolder.addCallback(callback);
                }

                currentHolder.addCallback(mSurfaceHolder);

                field.set(mSurfaceView, mSurfaceHolder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Creates the EGL surface for recording and sizes the video to the view's aspect ratio
    private void setupRecordingSurface(final Surface surface, Point surfaceSize) {
        // Holding the activity lock keeps onFrameAvailable from seeing the recording surface and
        // video size half set.
        synchronized (this) {
            ContraUtils.log(TAG, "d", "Recording STARTED");
            if (mRecordingEGLSurface != null) {
                mEglCore.releaseSurface(mRecordingEGLSurface);
            }

            mRecordingEGLSurface = mEglCore.createWindowSurface(surface);

            // The height follows the view's aspect ratio and is written back into the caller's
            // Point. For example, width 1280 with a 1080x1920 view gives 1280*1920/1080 = 2275.5,
            // which becomes 2275. Then 2275/16 = 142.19 rounds to 142, giving a height of 2272.
            // The width is not rounded.
            surfaceSize.y = (int) ((double) surfaceSize.x * mSurfaceView.getHeight() / mSurfaceView.getWidth());

            // Round the height to a multiple of 16
            double modVal = Math.round(surfaceSize.y / 16.0);
            surfaceSize.y = (int)modVal * 16;
            mVideoWidth = surfaceSize.x;
            mVideoHeight = surfaceSize.y;

            // Clears any pending surface so initOpenGL does not set it up a second time.
            mRecordingSurface = null;
            mIsRecording = true;
        }
    }

    /**
     * Both overloads re-run the holder swap whenever the content view changes.
     */
    @Override public void setContentView(View view) {
        super.setContentView(view);

        setupSurfaceView();
    }

	@Override public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        setupSurfaceView();
    }

	@Override public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
		
		// Fallback for when no setContentView overload found a SurfaceView.
		if (mSurfaceView == null) {
			setupSurfaceView();
		}
	}
	
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        processIntent(intent);
	}

    /**
     * A missing extra reads as false. onStart recomputes the flag, so the extra decides it only
     * until the next start.
     */
    private void processIntent(Intent intent) {
        mShouldRecord = intent.getBooleanExtra("com.lanravo.sdk.RECORD_REPLAY", false);
        ContraUtils.log(TAG, "d", "Intent PROCESSED: Should Record: " + mShouldRecord);
        initRecordingSurface();
    }

    /**
     * Does nothing unless recording is wanted. The GL thread is created once, and EglCore creation
     * is posted to it. Later GL tasks go through the same handler, so they run after the core
     * exists.
     */
    private void initRecordingSurface() {
        if (isUsingRecordingSurface()) {
            if (mHandler == null) {
                HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
                handlerThread.start();
                mHandler = new Handler(handlerThread.getLooper());
            }

            // Built on the GL thread because an EGL context is made current per thread.
            mHandler.post(new Runnable() {
                @Override public void run() {
                    if (mEglCore == null) {
                        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                    }
                }
            });
        }
    }

    private boolean isUsingRecordingSurface() {
        return mShouldRecord;
    }

    /**
     * Recording is on only while a match is in progress and the replay setting for the current
     * match and tournament allows it; this overrides the intent's value.
     */
    @Override protected void onStart() {
        super.onStart();

        mShouldRecord =  Lanravo.isMatchInProgress()
                && ReplayUtil.isReplayRecordingEnabled(
                        this,
                LanravoContext.getCurrentMatch(),
                LanravoContext.getCurrentTournament(),
                true);
        ContraUtils.log(TAG, "d", "Unity Game Activity started. Recording replay: " + mShouldRecord);

        initRecordingSurface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sync bridge is notified only when there is a current match whose info is marked
        // synchronous.
        if (LanravoContext.getCurrentMatch() != null && shouldMakeYojimboCall()) {
            ContraUtils.log( "UnityGameActivity", "d",
                    "onResume, notifying sync bridge");
            YojimboSyncBridge.onActivityResumed();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LanravoContext.getCurrentMatch() != null && shouldMakeYojimboCall()) {
            ContraUtils.log("UnityGameActivity", "d",
                    "onPause, notifying sync bridge");
            YojimboSyncBridge.onActivityPaused();
        }

    }

    /**
     * Missing match info counts as not synchronous.
     */
    private boolean shouldMakeYojimboCall() {
        MatchInfo info = Lanravo.getMatchInfo(this);

        return  info != null && info.isSynchronous();
    }

	@Override protected void onStop() {
        // At a stop, OpenGL is released only after a stop-recording broadcast has set mIsExiting
        // (onDestroy releases it in any case). The flag is reset on every stop, so it affects one
        // onStop only.
        if (mIsExiting) {
            // mIsExiting is set only in the stop branch of the receiver, which has already posted
            // to mHandler, so the handler exists here.
            mHandler.post(new Runnable() {
                @Override public void run() {
                    releaseOpenGL();
                }
            });

            // Turning the flag off makes the holder pass surfaces straight through until recording
            // is enabled again.
            mShouldRecord = false;
        }
        mIsExiting = false;
		super.onStop();
	}

    @Override protected void onRestart() {
        super.onRestart();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
        // The GL thread releases its surfaces and the EGL core, then ends.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override public void run() {
                    releaseOpenGL();
                    if (mEglCore != null) {
                        mEglCore.release();
                    }
                    // Quitting the looper ends the GL thread after this task; work posted to it
                    // afterwards is not run.
                    mHandler.getLooper().quit();
                }
            });
        }
    }

    /**
     * From here to the receiver, the overrides only call the superclass.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
	}
	
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    // Receives a new recording surface to set up, or the notice to stop recording
    private class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while recording is off, so a surface sent then is dropped.
            if (!isUsingRecordingSurface()) return; 

            // Same lock as the GL-thread methods, which read the recording fields.
            synchronized (UnityGameActivity.this) {
                if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {
                    final Surface surface = intent.getParcelableExtra("surface");
                    final Point size = intent.getParcelableExtra("surface_size");

                    // mEglCore is still null until its creation task has run on the GL thread, so
                    // the surface is stored for initOpenGL to pick up.
                    if (mEglCore == null) {
                        mRecordingSurface = surface;
                        mRecordingSize = size;
                    } else {
                        mHandler.post(new Runnable() {
                            @Override public void run() {
                                setupRecordingSurface(surface, size);
                            }
                        });
                    }
                } else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")) {
                    // A second stop, or a stop without a started recording, does nothing.
                    if (!mIsRecording) return;

                    // The EGL surface is released on the GL thread, where the context lives.
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            if (mRecordingEGLSurface != null) {
                                mEglCore.releaseSurface(mRecordingEGLSurface);
                            }

                            mRecordingEGLSurface = null;
                        }
                    });

                    ContraUtils.log(TAG, "d", "Recording STOPPED");

                    mIsRecording = false;
                    // Tells the next onStop to release OpenGL.
                    mIsExiting = true;
                }
            }
        }
    }

    // This class allows us to inject ourselves and listen for the surface view and contexts being created
    // All other calls are just passed through
    class LanravoSurfaceHolder implements SurfaceHolder, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener {
        /**
         * Holds the callbacks moved from the platform holder plus any added later. It is locked on
         * itself, and duplicate adds are ignored.
         */
        final ArrayList<Callback> mCallbacks = new ArrayList<Callback>();
        SurfaceHolder mTarget;

        LanravoSurfaceHolder(SurfaceHolder target) {
            mTarget = target;
        }

        public void addCallback(Callback callback) {
            synchronized (mCallbacks) {
                // The contains check keeps each callback in the list once.
                if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
            }
        }

        public void removeCallback(Callback callback) {
            synchronized (mCallbacks) {
                mCallbacks.remove(callback);
            }
        }

        /**
         * This method and the ones down to getSurfaceFrame forward unchanged to the platform
         * holder.
         */
        public boolean isCreating() {
            return mTarget.isCreating();
        }

        @Deprecated public void setType(int type) {
            mTarget.setType(type);
        }

        public void setFixedSize(int width, int height) {
            mTarget.setFixedSize(width, height);
        }

        public void setSizeFromLayout() {
            mTarget.setSizeFromLayout();
        }

        public void setFormat(int format) {
            mTarget.setFormat(format);
        }

        public void setKeepScreenOn(boolean screenOn) {
            mTarget.setKeepScreenOn(screenOn);
        }

        public Canvas lockCanvas() {
            return mTarget.lockCanvas();
        }

        public Canvas lockCanvas(Rect dirty) {
            return mTarget.lockCanvas(dirty);
        }

        public void unlockCanvasAndPost(Canvas canvas) {
            mTarget.unlockCanvasAndPost(canvas);
        }

        public Rect getSurfaceFrame() {
            return mTarget.getSurfaceFrame();
        }

        public Surface getSurface() {
            // Send the target surface view surface if we aren't currently in recording mode
            // Otherwise, we'll send the appropriate surface setup for recording
            return !isUsingRecordingSurface() ? mTarget.getSurface() : mSurfaceTextureSurface;
        }

        /**
         * Captures the real screen surface before forwarding. While recording, initOpenGL runs
         * first on the GL thread and only then are the callbacks posted, because getSurface
         * returns the texture surface, which initOpenGL creates.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            ContraUtils.log(TAG, "d", "Surface CREATED");
            mOutputSurface = mTarget.getSurface();
            mIsDrawing = true;

            if (!isUsingRecordingSurface()) {
                postSurfaceCreated();
                return;
            }

            mHandler.post(new Runnable() {
                @Override public void run() {
                    initOpenGL();
                    postSurfaceCreated();
                }
            });
        }

        /**
         * While recording, the SurfaceTexture buffer is resized to the new surface size so the
         * player renders at screen resolution before the callbacks hear of the change.
         */
        public void surfaceChanged(SurfaceHolder holder, final int format, final int width, final int height) {
            ContraUtils.log(TAG, "d", "Surface CHANGED");
            if (!isUsingRecordingSurface()) {
                postSurfaceChanged(format, width, height);
                return;
            }

            mHandler.post(new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override public void run() {
                    if (mSurfaceTexture != null) {
                        mSurfaceTexture.setDefaultBufferSize(width, height);
                    }

                    mWidth = width;
                    mHeight = height;

                    postSurfaceChanged(format, width, height);

                    // Re-attaches the listener that surfaceDestroyed removed. There is no texture
                    // when recording was asked for while the surface already lived.
                    if (mSurfaceTexture != null) {
                        mSurfaceTexture.setOnFrameAvailableListener(LanravoSurfaceHolder.this, mHandler);
                    }
                }
            });
        }

        /**
         * The callbacks are called directly rather than posted, because a surface must not be used
         * after surfaceDestroyed returns. The SurfaceTexture is kept, so the player's surface
         * outlives the screen surface.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP) public void surfaceDestroyed(SurfaceHolder holder) {
            synchronized (UnityGameActivity.this) {
                ContraUtils.log(TAG, "d", "Surface DESTROYED");
                if (!isUsingRecordingSurface()) {
                    postSurfaceDestroyed();
                    return;
                }
                if (mSurfaceTexture != null) {
                    // Detaching the listener and clearing mIsDrawing stop frame copies to the
                    // surface being torn down.
                    mSurfaceTexture.setOnFrameAvailableListener(null, mHandler);
                }

                mIsDrawing = false;

                // Only the screen's EGL surface is freed; the texture stays for the next
                // surfaceCreated.
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        if (mOutputEGLSurface != null) {
                            mEglCore.releaseSurface(mOutputEGLSurface);
                        }

                        mOutputEGLSurface = null;
                    }
                });

                synchronized (mCallbacks) {
                    for (Callback callback : mCallbacks) {
                        callback.surfaceDestroyed(mSurfaceHolder);
                    }
                }
            }
        }

        /**
         * Posts to the UI thread, since surfaceCreated may call this from the GL thread.
         */
        private void postSurfaceCreated() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    synchronized (mCallbacks) {
                        for (Callback callback : mCallbacks) {
                            callback.surfaceCreated(mSurfaceHolder);
                        }
                    }
                }
            });
        }

        /**
         * Posted through the view, so the callbacks run on the UI thread, even when this is called
         * from the GL thread.
         */
        private void postSurfaceChanged(final int format, final int width, final int height) {
            mSurfaceView.post(new Runnable() {
                @Override public void run() {
                    synchronized (mCallbacks) {
                        for (Callback callback : mCallbacks) {
                            callback.surfaceChanged(LanravoSurfaceHolder.this, format, width, height);
                        }
                    }
                }
            });
        }

        private void postSurfaceDestroyed() {
            // Cleared before the callbacks run, so no frame copy starts after the destroy.
            mIsDrawing = false;

            runOnUiThread(new Runnable() {
                @Override public void run() {
                    synchronized (mCallbacks) {
                        for (Callback callback : mCallbacks) {
                            callback.surfaceDestroyed(LanravoSurfaceHolder.this);
                        }
                    }
                }
            });
        }

        /**
         * Runs on the GL thread for each frame the player produces. It latches the frame into the
         * texture, draws it to the screen and, on even frame counts, draws it again to the
         * recorder with the same transform and timestamp.
         */
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (UnityGameActivity.this) {
                if (!mIsDrawing || mOutputEGLSurface == null) {
                    // Skip frames until there is an output surface to draw to
                    return;
                }
                // Made current on every frame, because the recording branch leaves the recording
                // surface current.
                mEglCore.makeCurrent(mOutputEGLSurface);
                // Latches the newest frame into mTextureId; this needs the context current on this
                // thread.
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mTempMatrix);

                // The viewport uses the view's measured size rather than mWidth and mHeight.
                int newHeight = mSurfaceView.getMeasuredHeight();
                GLES20.glViewport(0, 0, mSurfaceView.getMeasuredWidth(), newHeight);

                // Draw the new frame to the output surface and also to the video recorder if we are recording
                mFrameBlit.drawFrame(mTextureId, mTempMatrix);

                // SurfaceTexture timestamps are in nanoseconds, the same unit as the EGL
                // presentation time set on the recorder.
                long timestamp = mSurfaceTexture.getTimestamp();
                mEglCore.swapBuffers(mOutputEGLSurface);
                // With frame counts 0, 1, 2, 3, only 0 and 2 are recorded; the recorder also needs
                // a live recording EGL surface.
                if (mIsRecording && mFrameNum % 2 == 0 && mRecordingEGLSurface != null) {
                    // Switch to the recording surface
                    mEglCore.makeCurrent(mRecordingEGLSurface);

                    // Set the viewport for the recording surface correctly
                    GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);

                    // Redraw to the recording surface with the new texture
                    mFrameBlit.drawFrame(mTextureId, mTempMatrix);

                    // Set the presentation timestamp for the recording surface
                    mEglCore.setPresentationTime(mRecordingEGLSurface, timestamp);

                    // Present the frame on the recording surface
                    mEglCore.swapBuffers(mRecordingEGLSurface);
                }

                // The count advances even when nothing is recorded, so recording picks up every
                // other frame from wherever the count stands.
                mFrameNum++;
            }
        }
    }
}
