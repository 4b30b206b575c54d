package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.WindowManager;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Records the replay of a match. The video encoder's input surface is handed to the game's
 * activity (LanravoBaseActivity and its siblings, LanravoNativeActivity, UnityGameActivity) once
 * that activity is in front: to its receiver of {@link #ACTION_NEW_RECORDING_SURFACE} alone, not
 * to another instance of the game's activity still below it. The activity then draws every frame
 * it shows into it too. {@link #stopReplay()} broadcasts
 * {@link #ACTION_STOP_RECORDING} and finishes the video.
 */
public final class ReplayUtil {
    private static final String TAG = "ReplayUtil";
    static final String ACTION_NEW_RECORDING_SURFACE = "com.lanravo.replay.recording.new_recording_surface";
    static final String ACTION_STOP_RECORDING = "com.lanravo.replay.recording.stop_recording_service";
    /** Video width; the height follows the game's aspect ratio, rounded to a multiple of 16. */
    private static final int VIDEO_WIDTH = 720;
    private static final int VIDEO_BIT_RATE = 2000000;
    private static final int VIDEO_FRAME_RATE = 30;

    /**
     * Application context. It is kept to send broadcasts and to unregister the callbacks after the
     * activity that started the recording is gone.
     */
    private static Context sContext;
    private static MediaRecorder sRecorder;
    private static Surface sSurface;
    private static File sFile;
    private static String sMatchId;
    /** Waits for the game's activity to come to the front, to hand the surface over. */
    private static Application.ActivityLifecycleCallbacks sHandOver;

    private ReplayUtil() {
    }

    /** Whether the match's replay is recorded: replays switched on by the server, API 21 and up. */
    public static boolean isReplayRecordingEnabled(Context context, Match match, Tournament tournament) {
        return isReplayRecordingEnabled(context, match, tournament, false);
    }

    /**
     * As {@link #isReplayRecordingEnabled(Context, Match, Tournament)}; with
     * requireActiveRecording (asked by a game activity) a recording of that match must also be
     * running.
     */
    public static synchronized boolean isReplayRecordingEnabled(Context context, Match match, Tournament tournament,
                                                                boolean requireActiveRecording) {
        // The SURFACE video source of MediaRecorder needs API 21.
        if (context == null || match == null || tournament == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || !LanravoPreferences.instance(context).replayBetaEnabled()) {
            return false;
        }
        // Only the match being recorded counts; a running recording of another match does not.
        return !requireActiveRecording || (sRecorder != null && match.getId() != null && match.getId().equals(sMatchId));
    }

    /**
     * Starts recording the match: prepares the encoder and hands its surface to the next activity
     * that comes to the front (the game's).
     */
    public static synchronized void startReplay(Activity activity, Match match, Tournament tournament) {
        if (activity == null || !isReplayRecordingEnabled(activity, match, tournament)) {
            return;
        }
        // One recording at a time: the previous one is finished and saved, and its pending
        // handover is cancelled.
        stopReplay();
        final Context context = activity.getApplicationContext();
        Point size = videoSize(context);
        File dir = new File(context.getCacheDir(), "replays");
        // Named by match id, so recording the same match again overwrites its earlier video.
        File file = new File(dir, match.getId() + ".mp4");
        MediaRecorder recorder = new MediaRecorder();
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            // MediaRecorder needs this order: source, output format, then file and encoder
            // settings, then prepare. getSurface only works after prepare.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(size.x, size.y);
            recorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            recorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            recorder.prepare();
            sSurface = recorder.getSurface();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            ContraUtils.log(TAG, "e", e, "starting the replay encoder");
            recorder.release();
            sSurface = null;
            return;
        }
        // Set only after start succeeded, so sRecorder != null means a recording is running.
        sContext = context;
        sRecorder = recorder;
        sFile = file;
        sMatchId = match.getId();
        ContraUtils.log(TAG, "d", "Recording the replay of match " + sMatchId + " to " + file);

        // The broadcast is not sticky: it goes out once the game's activity is in front and has
        // registered its receiver (in onCreate) and laid its views out.
        final Surface surface = sSurface;
        sHandOver = new LifecycleAdapter() {
            @Override
            public void onActivityResumed(final Activity resumed) {
                // A finishing activity is passed over; the callback stays for the next activity to
                // resume.
                if (resumed.isFinishing()) {
                    return;
                }
                // Removed at the first fitting resume, so later activities never get the surface.
                removeHandOver();
                resumed.getWindow().getDecorView().post(() -> handOver(resumed, surface));
            }
        };
        ((Application) context).registerActivityLifecycleCallbacks(sHandOver);
    }

    /** Stops the recording: the game's activity stops drawing into it and the video is finished. */
    public static synchronized void stopReplay() {
        // Cancels a pending handover even when no recorder is running.
        removeHandOver();
        if (sRecorder == null) {
            return;
        }
        // Delivered at once, so that the activities stop recording before the encoder goes away.
        LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(ACTION_STOP_RECORDING));
        try {
            sRecorder.stop();
            ContraUtils.log(TAG, "d", "Replay of match " + sMatchId + " saved to " + sFile);
        } catch (RuntimeException e) {
            // No frame reached the encoder: there is no video.
            ContraUtils.log(TAG, "w", "Replay of match " + sMatchId + " has no frames");
            if (!sFile.delete()) {
                ContraUtils.log(TAG, "w", "could not delete " + sFile);
            }
        }
        // Released whether or not stop succeeded.
        sRecorder.release();
        sRecorder = null;
        sSurface = null;
        sMatchId = null;
    }

    /**
     * Shares the class lock with startReplay and stopReplay, so the comparison and the send can't
     * interleave with teardown.
     */
    private static synchronized void handOver(Activity activity, Surface surface) {
        if (surface != sSurface) {
            return;
        }
        Intent intent = new Intent(ACTION_NEW_RECORDING_SURFACE);
        intent.putExtra("surface", surface);
        intent.putExtra("surface_size", new Point(VIDEO_WIDTH, 0));
        // Each game activity class keeps its receiver in a field of this name.
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("mBroadcastReceiver");
                field.setAccessible(true);
                BroadcastReceiver receiver = (BroadcastReceiver) field.get(activity);
                if (receiver != null) {
                    // Called directly rather than broadcast, so only this activity receives the
                    // surface.
                    receiver.onReceive(activity, intent);
                }
                return;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // declared further up
            }
        }
    }

    private static synchronized void removeHandOver() {
        // sContext is always set whenever sHandOver is; both are set in startReplay.
        if (sHandOver != null) {
            ((Application) sContext).unregisterActivityLifecycleCallbacks(sHandOver);
            sHandOver = null;
        }
    }

    /** VIDEO_WIDTH wide, as tall as the screen in the game's orientation allows (multiple of 16). */
    private static Point videoSize(Context context) {
        Point screen = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screen);
        int longSide = Math.max(screen.x, screen.y);
        int shortSide = Math.min(screen.x, screen.y);
        boolean landscape = LanravoPreferences.instance(context).hasLandscapeGamePresentationOrientation();
        // For a 1080×1920 screen, portrait gives 720 × 1920/1080 = 1280. Landscape gives 720 ×
        // 1080/1920 = 405, which rounds to 400.
        double height = VIDEO_WIDTH * (landscape ? shortSide / (double) longSide : longSide / (double) shortSide);
        // H.264 codes in 16×16 macroblocks.
        return new Point(VIDEO_WIDTH, (int) Math.round(height / 16.0) * 16);
    }

    /**
     * Empty defaults, so sHandOver overrides only onActivityResumed.
     */
    private static class LifecycleAdapter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
