package com.lanravo.util;

import com.lanravo.model.Match;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps one generator per match, seeded from the match id, so every player of a match draws the
 * same sequence. Asking again during the same match continues that sequence; a new match starts
 * its own.
 */
public class LanravoRandomUtils {
    private static LanravoRandomUtils sInstance;

    private final String mMatchId;
    private final LanravoRandom mRandom;

    private LanravoRandomUtils(String matchId, LanravoRandom random) {
        mMatchId = matchId;
        mRandom = random;
    }

    /**
     * The generator holder for the match. With no match (or a match without id) there is nothing
     * to share, so a fresh generator is returned each time.
     */
    public static synchronized LanravoRandomUtils getInstance(Match match) {
        // Not stored in sInstance, so the shared generator of the current match survives a call
        // made without a match.
        if (match == null || match.getId() == null) {
            return new LanravoRandomUtils(null, new LanravoRandom(System.nanoTime()));
        }
        // Replaced only when the id changes. Going from match A to B and back to A starts A's
        // sequence again from its seed.
        if (sInstance == null || !match.getId().equals(sInstance.mMatchId)) {
            sInstance = new LanravoRandomUtils(match.getId(), new LanravoRandom(seed(match.getId())));
        }
        return sInstance;
    }

    public LanravoRandom getRandom() {
        return mRandom;
    }

    /** The first 8 bytes of the SHA-256 of the match id: the same on every device. */
    private static long seed(String matchId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(matchId.getBytes(StandardCharsets.UTF_8));
            // ByteBuffer reads big-endian by default. Changing the byte order or the number of
            // bytes changes every match's seed.
            return ByteBuffer.wrap(digest).getLong();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
