package com.lanravo.model.events;

import com.lanravo.model.Match;

import java.util.List;

/** Posted on the bus with the matches that finished while the user was away and their prizes. */
public class MatchSummaryEvent {
    /**
     * Prize totals for the listed matches, one per currency.
     */
    public double totalCash;
    public int totalZ;
    public int totalTicketz;
    public List<Match> matches;
}
