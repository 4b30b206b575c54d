/*
 * Holds a fixed snapshot of a match player's identity and display data. It is built either from a
 * match Player or from a User whose player is looked up in the current match. Both constructors
 * mark the player as current by comparing its user id with the stored current user id. Players are
 * ordered by their numeric match player id.
 */
package com.lanravo;

import android.support.annotation.NonNull;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;

/**
 * Represents a Lanravo player in a match.
 */
public class LanravoPlayer implements Comparable<LanravoPlayer> {

    private String userId;
    private String userName;
    private String avatarUrl;
    private String flagUrl;
    private String playerMatchId;
    private boolean isCurrentPlayer;

    /**
     * isCurrentPlayer is false when no current user id is stored.
     */
    public LanravoPlayer(@NonNull Player player) {
        String currentUserId = LanravoPreferences.instance().getCurrentUserId();
        userId = player.getUserId();
        userName = player.getName();
        avatarUrl = player.getAvatarUrl();
        flagUrl = player.getFlagUrl();
        playerMatchId = player.getId();
        isCurrentPlayer = currentUserId != null && currentUserId.equals(player.getUserId());
    }

    LanravoPlayer(User user) {
        // A null user leaves every field null and isCurrentPlayer false.
        if (user == null) return;

        Match currentMatch = LanravoContext.getCurrentMatch();
        String currentUserId = LanravoPreferences.instance().getCurrentUserId();
        userId = user.getId();
        userName = user.getUsername();
        avatarUrl = user.getAvatarUrl();
        flagUrl = user.getFlagUrl();
        // Without a current match the id is empty, which later makes compareTo treat this player
        // as equal to any other.
        playerMatchId = currentMatch != null ? currentMatch.getPlayerByUser(user).getId() : "";
        isCurrentPlayer = currentUserId != null && currentUserId.equals(user.getId());
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getPlayerMatchId() {
        return playerMatchId;
    }

    public boolean isCurrentPlayer() {
        return isCurrentPlayer;
    }

    /**
     * Parses both match player ids as longs and returns the sign of their difference; for example,
     * "12" against "7" gives 5, so the result is 1. If either id is not a number (empty or null
     * included), it prints the stack trace and returns 0, so those players compare as equal.
     */
    @Override
    public int compareTo(@NonNull LanravoPlayer player) {
        long id1, id2;
        try {
            id1 = Long.parseLong(playerMatchId);
            id2 = Long.parseLong(player.playerMatchId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
        long result = id1 - id2;
        if (result == 0) {
            return 0;
        }
        return result > 0 ? 1 : -1;
    }
}
