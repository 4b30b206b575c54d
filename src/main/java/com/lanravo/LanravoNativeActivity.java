/*
 * Routes a native activity's rendering through an off-screen texture so that frames can be both
 * shown and recorded. The native code is handed LanravoSurfaceHolder, whose surface is backed by
 * mSurfaceTexture while mPassThru is false. Each frame it produces triggers drawFrame on the
 * mHandler thread, which blits the frame to the real window surface and, while recording, to a
 * recording surface. Surface callbacks are handled on the handler thread first (GL setup, buffer
 * sizing) and only then forwarded to NativeActivity on the UI thread, so the texture exists before
 * native code draws. Recording starts and stops through local broadcasts, and EGL surface changes
 * are guarded by the activity's monitor.
 */
package com.lanravo;

import android.annotation.TargetApi;
import android.app.NativeActivity;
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
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

public class LanravoNativeActivity extends NativeActivity {

	static final String TAG = "LanravoNativeActivity";
	/**
	 * While false (its initial value and the only one this class assigns), native code gets the
	 * texture-backed surface and recording broadcasts are handled.
	 */
	boolean mPassThru = false;
	/**
	 * Window size from surfaceChanged. drawFrame uses it as the viewport, and
	 * setupRecordingSurface uses its ratio to derive the video height.
	 */
	int mWidth;
	int mHeight;
	/**
	 * Recording target size, set by setupRecordingSurface and used as the viewport when drawing to
	 * the recording surface.
	 */
	int mVideoWidth;
	int mVideoHeight;
	LanravoSurfaceHolder mLanravoSurfaceHolder;
	ActivityBroadcastReceiver mBroadcastReceiver;
	IntentFilter mIntentFilter;

	/**
	 * EGL context shared by the window and recording surfaces, created once on the handler thread
	 * by initOpenGL.
	 */
	EglCore mEglCore;
	/**
	 * Surface that the native code draws into; it feeds mSurfaceTexture.
	 */
	Surface mSurface;
	/**
	 * Real window surface taken in surfaceCreated; it is the display target of drawFrame.
	 */
	Surface mOutputSurface;
	EGLSurface mOutputEGLSurface;
	
	EGLSurface mRecordingEGLSurface;
	
	volatile boolean mIsDrawing;
	/**
	 * Volatile because the broadcast receiver reads and clears it on the main thread while
	 * drawFrame reads it on the handler thread.
	 */
	volatile boolean mIsRecording;
	
	SurfaceTexture mSurfaceTexture;
	FullFrameRect mFrameBlit;

	/**
	 * External texture that receives native frames through mSurfaceTexture.
	 */
	int mTextureId;

	/**
	 * Counts frames that reached the window; its parity decides which frames also go to the
	 * recording.
	 */
	int mFrameNum;

	/**
	 * Handler for the dedicated thread created in onCreate. GL setup, frame drawing and
	 * recording-surface changes all run there, so the EGL context is only used from one thread.
	 */
	Handler mHandler;

	/**
	 * Synchronized on the activity so a frame never draws while a window or recording EGL surface
	 * is being released or replaced. It returns right after latching if no window surface exists,
	 * so frames keep draining while the surface is gone.
	 */
	synchronized void drawFrame() {
		// Latch the next frame rendered by the native code.
		mSurfaceTexture.updateTexImage();
		if (mOutputEGLSurface==null)
			return;
		mEglCore.makeCurrent(mOutputEGLSurface);

		mSurfaceTexture.updateTexImage();

		// The consumer's texture transform corrects orientation and crop; the same matrix is
		// reused for the recording blit.
		mSurfaceTexture.getTransformMatrix(mTempMatrix);

		GLES20.glViewport(0, 0, mWidth, mHeight);
		mFrameBlit.drawFrame(mTextureId, mTempMatrix);

		// Read before the swap so that the recording frame carries the timestamp of the frame just
		// latched.
		long presentationTime = mSurfaceTexture.getTimestamp();  // nanoseconds
		mEglCore.swapBuffers(mOutputEGLSurface);
		// Every second frame is also drawn to the recording surface
		if (mIsRecording && mFrameNum % 2 == 0 && mRecordingEGLSurface != null) {
			mEglCore.makeCurrent(mRecordingEGLSurface);

			GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
			mFrameBlit.drawFrame(mTextureId, mTempMatrix);

			// Gives the encoder consuming the recording surface the SurfaceTexture's nanosecond
			// timestamp instead of the swap time.
			mEglCore.setPresentationTime(mRecordingEGLSurface, presentationTime);
			mEglCore.swapBuffers(mRecordingEGLSurface);
		}

		// Incremented only after a frame reaches the window, so frames skipped while no window
		// surface exists do not shift the even/odd pattern.
		mFrameNum++;
	}



	/**
	 * Scratch buffer for the 4x4 texture transform, refilled each frame.
	 */
	float[] mTempMatrix = new float[16];

	SurfaceTextureListener mSurfaceTextureListener = new SurfaceTextureListener();
	/**
	 * Its callbacks run on mHandler's thread, because initOpenGL registers the listener with that
	 * handler.
	 */
	class SurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			drawFrame();
		}

	}


	/**
	 * Returns at once if the EGL core already exists. Otherwise it creates a recordable context so
	 * the same context can render into encoder input surfaces, then makes the window surface
	 * current. Finally it builds the blit program, its external texture, and the
	 * SurfaceTexture/Surface pair the native code renders into. It must run on mHandler's thread,
	 * where frames are later drawn.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private synchronized void initOpenGL() {
		if (mEglCore != null)
			return;

		mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

		mOutputEGLSurface = mEglCore.createWindowSurface(mOutputSurface);
		
		mEglCore.makeCurrent(mOutputEGLSurface);

		{
			if (mFrameBlit==null) {
				mFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));

				mTextureId = mFrameBlit.createTextureObject();
				
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				mSurfaceTexture = new SurfaceTexture(mTextureId);
				mSurfaceTexture.setOnFrameAvailableListener(mSurfaceTextureListener, mHandler);
				mSurface = new Surface(mSurfaceTexture);
			}
		}
	}


    /**
     * The receiver and the handler thread are created before super.onCreate, so they exist before
     * NativeActivity's own setup begins.
     */
    @Override
    protected void onCreate(Bundle state) {
        // Add an intent filter

        mBroadcastReceiver = new ActivityBroadcastReceiver();
        mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);

        LanravoPreferences.instance(getApplicationContext());
        LanravoUserPreferences.instance(getApplicationContext());

        HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        
        super.onCreate(state);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
        // Work already posted (a surface change, a recording stop) still runs, then the thread ends.
        mHandler.getLooper().quitSafely();
    }

    /**
     * Swaps in the wrapping holder. Then, on the handler thread, it sets up GL and a window EGL
     * surface before native code receives the texture-backed surface back on the UI thread.
     */
    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        mOutputSurface = holder.getSurface();
        mLanravoSurfaceHolder = new LanravoSurfaceHolder(holder);
        
        mHandler.post(new Runnable() {
			@Override
			public void run() {
		        initOpenGL();
		        
		        // Needed when GL already exists from an earlier surface: initOpenGL returns early
		        // and would not create the window surface again after surfaceDestroyed released
		        // it.
		        if (mOutputEGLSurface==null) {
		            mOutputEGLSurface = mEglCore.createWindowSurface(mOutputSurface);
		        }

				// Queue to go to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
			            LanravoNativeActivity.super.surfaceCreated(mLanravoSurfaceHolder);
			            mIsDrawing = true;
					}
				});
			}
		});
    }

    /**
     * Routed through the handler thread and then the UI thread, so it stays ordered after pending
     * surfaceCreated or surfaceChanged work.
     */
    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Queue to go to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
			            LanravoNativeActivity.super.surfaceRedrawNeeded(mLanravoSurfaceHolder);
					}
				});
			}
		});
        
    }

    /**
     * Synchronized with drawFrame so the window EGL surface is never released mid-frame; the null
     * that follows makes drawFrame skip display.
     */
    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
    	mIsDrawing = false;
        mEglCore.releaseSurface(mOutputEGLSurface);
        mOutputEGLSurface = null;
        super.surfaceDestroyed(mLanravoSurfaceHolder);
    }

    /**
     * Stores the window size at once for drawFrame, then resizes the texture buffers on the
     * handler thread so native frames match the window. Only after that does it tell native code
     * about the change, on the UI thread.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        mWidth = width;
        mHeight = height;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
        		mSurfaceTexture.setDefaultBufferSize(width, height);
				// Queue to go to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
			            LanravoNativeActivity.super.surfaceChanged(mLanravoSurfaceHolder, format, width, height);
					}
				});
			}
		});
    }

    /**
     * Holder given to native code. It forwards sizing, frame and keep-screen-on calls to the real
     * holder, and ignores callback, format and type calls. Its canvas locks return null.
     */
    class LanravoSurfaceHolder implements SurfaceHolder {

        SurfaceHolder mTarget;

		public LanravoSurfaceHolder(SurfaceHolder target) {
			mTarget = target;
		}

		@Override
		public void addCallback(Callback callback) {
		}

		@Override
		public Surface getSurface() {
			if (mPassThru) {
				return mTarget.getSurface();
			}
			return mSurface;
		}

		@Override
		public Rect getSurfaceFrame() {
			
			return mTarget.getSurfaceFrame();
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public Canvas lockCanvas() {
			return null;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return null;
		}

		@Override
		public void removeCallback(Callback callback) {
		}

		@Override
		public void setFixedSize(int width, int height) {
			mTarget.setFixedSize(width, height);
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
			mTarget.setKeepScreenOn(screenOn);
		}

		@Override
		public void setSizeFromLayout() {
			mTarget.setSizeFromLayout();
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
    	
    }

    /**
     * Runs on the handler thread. It replaces any earlier recording surface, then derives the
     * video height from the requested width and the window's aspect ratio. The passed Point is
     * modified in place.
     */
    private void setupRecordingSurface(Surface surface, Point surfaceSize) {
    	synchronized (this) {
			ContraUtils.log(TAG, "d", "Recording STARTED");
	        
	        if (mRecordingEGLSurface!=null)
	        	mEglCore.releaseSurface(mRecordingEGLSurface);
	        mRecordingEGLSurface = mEglCore.createWindowSurface(surface);
	        
	        // *** Set video size ***
	        
	        // Match surface ratio 
	        surfaceSize.y = (int) ((double) surfaceSize.x * mHeight / mWidth);
	        // Force video height as a multiple of 16
	        surfaceSize.y = (int) Math.round(surfaceSize.y / 16.0) * 16;
	        
	        mVideoWidth = surfaceSize.x;
	        mVideoHeight = surfaceSize.y;
	        // Set last and under the lock, so drawFrame only sees recording on once the surface
	        // and video size are in place.
	        mIsRecording = true;
    	}
    }

    /**
     * Receives the two recording actions on the main thread and posts EGL surface work to
     * mHandler, keeping GL calls on one thread.
     */
    private class ActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	if (mPassThru)
        		return;
            // Get new surface
            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {
            	final Surface surface = intent.getParcelableExtra("surface");
                final Point size = intent.getParcelableExtra("surface_size");
            	mHandler.post(new Runnable() {
        			@Override
        			public void run() {
                    	setupRecordingSurface(surface, size);
        			}
        		});
            }

            // Stop the recording.
            else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")) {
            	
            	// A stop request with no active recording is ignored.
            	if (!mIsRecording)
            		return;
            	mHandler.post(new Runnable() {
        			@Override
        			public void run() {
        				synchronized (LanravoNativeActivity.this) {
                        	if (mRecordingEGLSurface!=null)
                        		mEglCore.releaseSurface(mRecordingEGLSurface);
                        	mRecordingEGLSurface = null;
        				}
        			}
        		});
				ContraUtils.log(TAG, "d", "Recording STOPPED");
            	// Cleared immediately, so drawFrame stops sending frames to the recording even
            	// before the posted release runs.
            	mIsRecording = false;
            }
        }
    }
}
