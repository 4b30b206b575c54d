package com.lanravo.context;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.util.AbortObserver;

/**
 * The match being played and its tournament. Both are null when no match is in progress; the code
 * that starts a match sets them, and clearing the match ends that state.
 */
public class LanravoContext {
    private static volatile Match sCurrentMatch;
    private static volatile Tournament sCurrentTournament;

    /**
     * Static holder only; never instantiated.
     */
    private LanravoContext() {
    }

    public static Match getCurrentMatch() {
        return sCurrentMatch;
    }

    public static Tournament getCurrentTournament() {
        return sCurrentTournament;
    }

    public static void setCurrentMatch(Match match, Tournament tournament) {
        // The tournament is written before the match: with both fields volatile, a thread that
        // reads the new match and then the tournament sees that match's tournament.
        sCurrentTournament = tournament;
        sCurrentMatch = match;
        // Stored until its report is under way, so that a match left by a
        // killed app is settled at the next launch.
        AbortObserver.getInstance().onMatchStarted(match);
    }

    /** Ends the current match; its tournament is no longer current either. */
    public static void clearCurrentMatch() {
        sCurrentMatch = null;
        sCurrentTournament = null;
    }
}
