package com.lanravo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.Gson;
import com.lanravo.model.Match;

import java.util.Arrays;
import org.junit.Test;

public class LanravoRandomUtilsTest {
    private static Match match(String id) {
        return new Gson().fromJson("{\"id\":\"" + id + "\"}", Match.class);
    }

    private static int[] draw(Match match) {
        int[] values = new int[8];
        for (int i = 0; i < values.length; i++) {
            values[i] = LanravoRandomUtils.getInstance(match).getRandom().nextInt();
        }
        return values;
    }

    @Test
    public void playersOfOneMatchDrawOneSequenceAndOtherMatchesDiffer() {
        int[] firstPlayer = draw(match("m-100"));
        int[] otherMatch = draw(match("m-200"));
        // Another player of m-100 (a fresh generator, as on another device) draws the same numbers.
        int[] secondPlayer = draw(match("m-100"));

        assertArrayEquals(firstPlayer, secondPlayer);
        assertFalse(Arrays.equals(firstPlayer, otherMatch));
        // Asking again within a match goes on with the sequence rather than restarting it.
        assertNotEquals(firstPlayer[0], firstPlayer[1]);
    }
}
