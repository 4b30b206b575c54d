package com.lanravo.util;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keys that describe the session (player, game, values the React side sends) for crash reports.
 * No crash-reporting service is linked in, so an uncaught exception is logged here with the keys,
 * then handed on to the handler that was in place before.
 */
@Singleton
public class SKZCrashlyticsUtils {
    private static final String TAG = "SKZCrashlyticsUtils";

    private final Context mContext;
    /**
     * TreeMap keeps the keys sorted, so every crash line lists them in the same order. It allows
     * null values, which a signed-out player produces. Every access holds this map's lock because
     * the crash handler may run on any thread.
     */
    private final Map<String, String> mValues = new TreeMap<>();

    @Inject
    SKZCrashlyticsUtils(Context context) {
        // The singleton outlives any activity it may have been created with, so only the
        // application context is kept.
        mContext = context.getApplicationContext();
        // Captured before being replaced, so the earlier handler still runs after the crash is
        // logged.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            ContraUtils.log(TAG, "e", error, "Crash with " + describe());
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    /** Records the signed-in player and the game. */
    public void updateCrashlyticsData() {
        User user = LanravoUserPreferences.instance(mContext).getUser();
        synchronized (mValues) {
            mValues.put("game_id", String.valueOf(LanravoPreferences.instance(mContext).getGameId()));
            // With no signed-in player, the ids become null rather than keeping the previous
            // player's values.
            mValues.put("user_id", user == null ? null : user.getId());
            mValues.put("username", user == null ? null : user.getUsername());
        }
    }

    /** Records the pairs of a JSON object (from the React side); other text is ignored. */
    public void updateCrashlyticsData(String valuesJson) {
        JsonElement parsed;
        try {
            // Malformed text makes the parser throw a runtime exception; it is logged and nothing
            // is recorded.
            parsed = new JsonParser().parse(valuesJson);
        } catch (RuntimeException e) {
            ContraUtils.log(TAG, "w", "Not a JSON object: " + valuesJson);
            return;
        }
        // Arrays and bare values parse, but they carry no key and value pairs.
        if (!parsed.isJsonObject()) {
            ContraUtils.log(TAG, "w", "Not a JSON object: " + valuesJson);
            return;
        }
        JsonObject values = parsed.getAsJsonObject();
        synchronized (mValues) {
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                JsonElement value = entry.getValue();
                // Primitives are stored as their plain text, so the JSON string "a" is stored as
                // a, without quotes. Nested objects, arrays and JSON null are stored as their JSON
                // text. A repeated key overwrites the earlier value.
                mValues.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
    }

    private String describe() {
        synchronized (mValues) {
            return mValues.toString();
        }
    }
}
