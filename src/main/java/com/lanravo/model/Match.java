package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanravo.Lanravo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A match of a tournament: its id, its players and the rules the players should know. Serializable
 * because it travels in intent extras ("plow_match", "com.lanravo.sdk.MATCH_DATA"); stored by
 * LanravoDBHelper.
 */
public class Match implements Serializable {
    /**
     * Matches travel serialized in intent extras and are read back against this id and the field
     * layout.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Package-private so MatchInfo can read id and players directly.
     */
    String id;
    private String tournamentId;
    Player[] players;
    private Tournament.Rule[] rules;

    public String getId() {
        return id;
    }

    /** Never null; a match without rules has none. */
    public Tournament.Rule[] getRules() {
        // A new empty array on each call when there are no rules.
        return rules == null ? new Tournament.Rule[0] : rules;
    }

    /** Returns this match's entry for the given user, or null if the user does not play in it. */
    public Player getPlayerByUser(User user) {
        // With no players or no user id there is no entry to find, rather than a comparison
        // against null.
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

    /**
     * The match the JS side hands over: the server's match JSON (snake_case keys) as a map. JS
     * numbers arrive as doubles; whole ones are kept whole, so an id of 12 stays "12".
     */
    public static Match createFromReadableMap(ReadableMap map) {
        // toHashMap gives every JS number as a Double; toJson makes whole ones integral before
        // Gson maps the keys to fields.
        return Lanravo.GSON.fromJson(toJson(map.toHashMap()), Match.class);
    }

    static JsonElement toJson(Object value) {
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings whatever their type.
                object.add(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        } else if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object item : (List<?>) value) {
                array.add(toJson(item));
            }
            return array;
        } else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return new JsonPrimitive(((Double) value).longValue());
        }
        // Strings, booleans, null and fractional numbers go through Gson unchanged.
        return Lanravo.GSON.toJsonTree(value);
    }
}
