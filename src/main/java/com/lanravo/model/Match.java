package com.lanravo.model;

import java.io.Serializable;

/**
 * A match of a tournament: its id, its players and the rules the players should know. Serializable
 * because it travels in intent extras ("plow_match", "com.lanravo.sdk.MATCH_DATA"); stored by
 * LanravoDBHelper.
 */
public class Match implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    private String tournamentId;
    Player[] players;
    private Tournament.Rule[] rules;

    public String getId() {
        return id;
    }

    /** Never null; a match without rules has none. */
    public Tournament.Rule[] getRules() {
        return rules == null ? new Tournament.Rule[0] : rules;
    }

    /** Returns this match's entry for the given user, or null if the user does not play in it. */
    public Player getPlayerByUser(User user) {
        if (user == null || players == null || user.getId() == null) {
            return null;
        }
        for (Player player : players) {
            if (player != null && user.getId().equals(player.getUserId())) {
                return player;
            }
        }
        return null;
    }
}
