package com.lanravo.model;

/** A group of tournaments of one kind, such as "Z" (virtual currency) or "CASH". */
public class TournamentCategory {
    private String type;
    private String name;
    /**
     * Null when the JSON has no tournaments key, so read it through getTournaments.
     */
    private Tournament[] tournaments;

    public String getType() {
        return type;
    }

    /** Never null; a category without tournaments has none. */
    public Tournament[] getTournaments() {
        return tournaments == null ? new Tournament[0] : tournaments;
    }
}
