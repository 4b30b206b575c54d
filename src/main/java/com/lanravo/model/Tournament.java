package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Lanravo;

import java.io.Serializable;

/**
 * A tournament that matches are played in. A cash tournament costs money to enter; a synchronous
 * one is played in real time, and stays pending until its sync match has completed.
 */
public class Tournament {
    /**
     * These fields have no setters; Gson fills them by reflection from the snake_case keys, such
     * as entry_cash and z_fee.
     */
    long id;
    String name;
    String description;
    boolean cash;
    double entryCash;
    int zFee;
    boolean synchronous;
    private boolean syncCompleted;

    public boolean isCash() {
        return cash;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public boolean isSyncCompleted() {
        return syncCompleted;
    }

    /** Set by the sync bridge when the relay says the tournament's real-time match has completed. */
    public void setSyncCompleted(boolean syncCompleted) {
        this.syncCompleted = syncCompleted;
    }

    /** The tournament the JS side hands over in a match: the server's JSON (snake_case) as a map. */
    public static Tournament createFromReadableMap(ReadableMap map) {
        // The map goes back to JSON so that Gson's naming applies. React Native hands numbers over
        // as doubles, and Gson converts them into the long and int fields.
        return Lanravo.GSON.fromJson(Match.toJson(map.toHashMap()), Tournament.class);
    }

    /** The entry fee in Z, the virtual currency. */
    public int getZFee() {
        return zFee;
    }

    /** A named rule of the tournament, shown to the game as name/value pairs. */
    public static class Rule implements Serializable {
        /**
         * Fixed, so serialized rules stay readable after compatible changes to the class.
         */
        private static final long serialVersionUID = 1L;

        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
