package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * Watches over matches that end without a score. A match is stored when it starts
 * ({@link LanravoContext#setCurrentMatch}) and dropped once its report is under way
 * ({@link ReportScoreManager}); a match still stored at the next launch was left by an app that
 * was killed or closed, and {@link #checkForAbortedStates} reports it as aborted.
 */
public class AbortObserver {
    private static final String TAG = "AbortObserver";

    /** Why a match ended without a score; sent as the abort's "abort_type". */
    public enum AbortType {
        /** The game ended the match while it was on screen. */
        GAME_ABORTED,
        /** The game ended the match while the app was in the background. */
        APP_BACKGROUNDED,
        /** The app was closed or killed during the match. */
        APP_TERMINATED
    }

    /**
     * Created on first use by getInstance, whose lock keeps two threads from making two instances.
     */
    private static AbortObserver sInstance;
    /** No SDK screen (each with its own monitor) lives while the game plays: this one sees it stop. */
    private final ApplicationBackgroundMonitor mGameMonitor = new ApplicationBackgroundMonitor();

    private AbortObserver() {
    }

    public static synchronized AbortObserver getInstance() {
        if (sInstance == null) {
            sInstance = new AbortObserver();
        }
        return sInstance;
    }

    /** The type of an abort the game asks for now. */
    public AbortType getAbnormalAbortType() {
        // Decided at call time, so the same abort is typed APP_BACKGROUNDED once every activity
        // has stopped.
        return ApplicationBackgroundMonitor.isActivityStopped() ? AbortType.APP_BACKGROUNDED : AbortType.GAME_ABORTED;
    }

    /** Keeps a match that starts until its report is under way (no-op before the SDK is set up). */
    public void onMatchStarted(@Nullable Match match) {
        Context context = LanravoApplicationDelegate.getContext();
        // Only matches with an id are stored, since checkForAbortedStates calls equals on each
        // stored match's id.
        if (context != null && match != null && match.getId() != null) {
            // Saved first. Unregistering before registering keeps a single registration however
            // many matches start, so each lifecycle callback arrives once.
            LanravoDBHelper.getInstance(context).saveMatch(match);
            ((Application) context).unregisterActivityLifecycleCallbacks(mGameMonitor);
            ((Application) context).registerActivityLifecycleCallbacks(mGameMonitor);
        }
    }

    /**
     * Reports every stored match as aborted ({@link AbortType#APP_TERMINATED}), except the one
     * being played in this process. Each stays stored until the server has answered, so a launch
     * without network tries again next time. Nothing is sent while no user is signed in.
     */
    public void checkForAbortedStates(Activity activity) {
        User user = LanravoUserPreferences.instance(activity).getUser();
        // With no signed-in user the matches stay stored and are reported at a later launch.
        if (user == null) return;
        Match current = LanravoContext.getCurrentMatch();
        ReportScoreManager reporter = LanravoApplicationDelegate.getReportScoreUtils();
        for (Match match : LanravoDBHelper.getInstance(activity).getMatches()) {
            // The match of this process is still in play and was not left by an earlier one.
            if (current != null && match.getId().equals(current.getId())) continue;
            ContraUtils.log(TAG, "i", "Match " + match.getId() + " was left unfinished: reporting it as aborted");
            // Nothing is deleted here; the stored match is left to the reporter, so an unanswered
            // report is tried again next launch.
            reporter.abort(user, match, null, 0, AbortType.APP_TERMINATED);
        }
    }
}
