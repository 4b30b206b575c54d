package com.lanravo.model;

import com.lanravo.LanravoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the game is told about the match it runs: the match id it must echo back, the tournament's
 * name, terms and kind, and the players. Its JSON goes to Unity, Cordova and the host as it is.
 * Either argument may be null; the fields then stay empty.
 */
public class MatchInfo {
    private String id;
    private Long tournamentId;
    private String name;
    private String description;
    private boolean cash;
    private double entryCash;
    private int entryZ;
    private boolean synchronous;
    /**
     * Starts empty, so players is never null even without a match.
     */
    private List<LanravoPlayer> players = new ArrayList<>();

    public MatchInfo(Tournament tournament, Match match) {
        if (tournament != null) {
            tournamentId = tournament.id;
            name = tournament.name;
            description = tournament.description;
            cash = tournament.cash;
            entryCash = tournament.entryCash;
            // Field names here are what the JSON carries; entryZ is the tournament's zFee under
            // another name.
            entryZ = tournament.zFee;
            synchronous = tournament.synchronous;
        }
        if (match != null) {
            id = match.id;
            if (match.players != null) {
                // One LanravoPlayer per entry, in match order; a null entry is passed on as it is.
                for (Player player : match.players) {
                    players.add(new LanravoPlayer(player));
                }
            }
        }
    }

    /** The id of the match, which the game passes back with its score. */
    public String getId() {
        return id;
    }

    public boolean isSynchronous() {
        return synchronous;
    }
}
