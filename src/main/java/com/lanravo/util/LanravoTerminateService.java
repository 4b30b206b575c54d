package com.lanravo.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.HashMap;

/**
 * Started on every launch; it runs when the player removes the app's task (swipes it away). A
 * match then in progress is forfeit: its abort is sent at once. Should the process end before the
 * server answers, the stored match is settled at the next launch ({@link AbortObserver}).
 */
public class LanravoTerminateService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted after the system kills it; it only has to be alive when the task is
        // removed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Match match = LanravoContext.getCurrentMatch();
        // Without a current match or the app component there is nothing to send, so the service
        // just stops.
        if (match != null && LanravoApplicationDelegate.getComponent() != null) {
            ContraUtils.log("LanravoTerminateService", "i", "App closed during match " + match.getId());
            // The service keeps the process until the server has answered.
            LanravoApplicationDelegate.getReportScoreUtils().abort(LanravoUserPreferences.instance(this).getUser(),
                    match, new ReportScoreManager.ReportScoreListener() {
                        @Override
                        public void onReportResult(HashMap result) {
                            stopSelf();
                        }
                    }, 0, AbortObserver.AbortType.APP_TERMINATED);
            // No stopSelf here: the listener calls it, and the listener also runs, with null, when
            // the report fails.
            return;
        }
        stopSelf();
    }
}
