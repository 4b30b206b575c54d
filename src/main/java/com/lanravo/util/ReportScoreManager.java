package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Match;
import com.lanravo.model.User;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Reports the end of a match to the server: the player's score ({@code POST /v1/matches/{id}/score})
 * or an abort ({@code POST /v1/matches/{id}/abort}), after the given delay. The server answers with
 * the match and the results so far, which reach {@link ReportScoreListener#onReportResult}.
 * For a real-time match the caller then polls {@link #fetchSyncScores} until
 * {@link #areScoresReported()}: every player has reported and the results are final.
 * A match stored for {@link AbortObserver} is dropped once its report is under way.
 */
@Singleton
public class ReportScoreManager {
    private static final String TAG = "ReportScoreManager";

    /** Told about a report; each caller overrides the method it needs. */
    public interface ReportScoreListener {
        /** The report is done with: the player may go back to Lanravo. */
        default void onScoresReported() {
        }

        /** The server's answer, the match with its results as a map; null when the report failed. */
        default void onReportResult(HashMap result) {
        }
    }

    private interface Request {
        void send(Callback<HashMap> callback);
    }

    private final Context mContext;
    private final ApiClient mApiClient;
    /**
     * The delay and the send begin on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A count, not a flag. Overlapping reports, such as a score then an abort, keep
     * isPostingMatchScore true until the last one is answered.
     */
    private final AtomicInteger mPosting = new AtomicInteger();
    /** The match whose report was started last, until clearPendingMatch. */
    private volatile String mPendingMatchId;
    /** The match reported last and its listener: what fetchSyncScores waits for. */
    private volatile String mReportedMatchId;
    private volatile ReportScoreListener mReportedListener;
    private volatile boolean mScoresReported;
    private volatile boolean mFetching;

    @Inject
    public ReportScoreManager(Context context, ApiClient apiClient) {
        mContext = context;
        mApiClient = apiClient;
    }

    public void submit(User user, Match match, BigDecimal score) {
        submit(user, match, score, null, 0);
    }

    public void submit(User user, Match match, BigDecimal score, @Nullable ReportScoreListener listener, int delayMs) {
        final UserApi.ScoreReport report = new UserApi.ScoreReport();
        report.score = score;
        post(user, match, listener, delayMs, "score " + score,
                callback -> mApiClient.user().reportScore(match.getId(), report, callback));
    }

    public void abort(User user, Match match) {
        abort(user, match, null, 0, AbortObserver.getInstance().getAbnormalAbortType());
    }

    public void abort(User user, Match match, @Nullable ReportScoreListener listener, int delayMs,
                      AbortObserver.AbortType abortType) {
        final UserApi.AbortReport report = new UserApi.AbortReport();
        report.abortType = abortType.name();
        post(user, match, listener, delayMs, "abort " + abortType,
                callback -> mApiClient.user().abortMatch(match.getId(), report, callback));
    }

    private void post(User user, Match match, @Nullable final ReportScoreListener listener, int delayMs,
                      String what, final Request request) {
        if (user == null || match == null || match.getId() == null) {
            ContraUtils.log(TAG, "w", "No user or match to report " + what + " for");
            // Told synchronously, before this call returns.
            if (listener != null) listener.onReportResult(null);
            return;
        }
        final String matchId = match.getId();
        // A new report takes over what fetchSyncScores waits for and resets the flag, so polling
        // waits for this match.
        mPendingMatchId = matchId;
        mReportedMatchId = matchId;
        mReportedListener = listener;
        mScoresReported = false;
        // Counted before the delay, so a report still waiting to be sent counts as posting.
        mPosting.incrementAndGet();
        ContraUtils.log(TAG, "d", "Reporting " + what + " of user " + user.getId() + " for match " + matchId);
        mHandler.postDelayed(() -> request.send(new Callback<HashMap>() {
            @Override
            public void success(HashMap result, Response response) {
                mPosting.decrementAndGet();
                // The server has the report, so the next launch must not settle this match.
                forgetStoredMatch(matchId);
                // An answer to an older report leaves the newer report's flag alone. A missing or
                // non-Boolean value counts as not final.
                if (matchId.equals(mReportedMatchId) && Boolean.TRUE.equals(result.get("scores_reported"))) {
                    mScoresReported = true;
                }
                // The listener gets the answer even when the results are not final yet.
                if (listener != null) listener.onReportResult(result);
            }

            @Override
            public void failure(RetrofitError error) {
                mPosting.decrementAndGet();
                ContraUtils.log(TAG, "e", error, "Reporting " + what + " for match " + matchId + " failed");
                // An HTTP answer (e.g. already reported) means the server has settled the match;
                // only an unsent report leaves it stored for the next launch.
                if (error.getResponse() != null) forgetStoredMatch(matchId);
                if (listener != null) listener.onReportResult(null);
            }
        }), delayMs);
    }

    private void forgetStoredMatch(String matchId) {
        LanravoDBHelper.getInstance(mContext).deleteMatch(matchId);
    }

    /** The report of the pending match is under way: the next launch must not settle it again. */
    public void clearPendingMatch() {
        String matchId = mPendingMatchId;
        mPendingMatchId = null;
        // Only the match started last is forgotten; an earlier match still stored stays for the
        // next launch.
        if (matchId != null) forgetStoredMatch(matchId);
    }

    /** True while a report waits for its delay or for the server. */
    public boolean isPostingMatchScore() {
        return mPosting.get() > 0;
    }

    /** Every player of the match reported last has reported (or nothing was reported). */
    public boolean areScoresReported() {
        return mScoresReported;
    }

    /**
     * Asks the server for the match reported last ({@code GET /v1/matches/{id}}); once every score
     * is in, the final results go to that report's listener and {@link #areScoresReported()} turns
     * true. One request at a time: a poll while one is out does nothing.
     */
    public void fetchSyncScores(Activity activity) {
        final String matchId = mReportedMatchId;
        if (matchId == null) {
            // Nothing was reported, so polling ends at once.
            mScoresReported = true;
            return;
        }
        if (mFetching) return;
        mFetching = true;
        mApiClient.user().getMatch(matchId, new Callback<HashMap>() {
            @Override
            public void success(HashMap result, Response response) {
                mFetching = false;
                // Once the flag is set, by the report's own answer or by an earlier poll, the
                // listener is not told again.
                if (!mScoresReported && matchId.equals(mReportedMatchId)
                        && Boolean.TRUE.equals(result.get("scores_reported"))) {
                    mScoresReported = true;
                    ReportScoreListener listener = mReportedListener;
                    if (listener != null) listener.onReportResult(result);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Nothing changes; the caller's next poll tries again.
                mFetching = false;
                ContraUtils.log(TAG, "w", "Fetching the scores of match " + matchId + " failed: " + error.getMessage());
            }
        });
    }
}
