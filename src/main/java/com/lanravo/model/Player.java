package com.lanravo.model;

import java.io.Serializable;

/**
 * One player's entry in a match. The id is the player-in-match id (a number as text), not the
 * user id.
 */
public class Player implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Player-in-match id; users are matched by userId, as Match.getPlayerByUser does.
     */
    private String id;
    private String userId;
    private String name;
    private String avatarUrl;
    private String flagUrl;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFlagUrl() {
        return flagUrl;
    }
}
