/*
 * Checks how LanravoPlayer orders players and flags the current user. Players built from Player
 * JSON sort by their match ids as numbers, and the player whose userId matches the stored user
 * counts as the current player.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanravoPlayerTest {

    /**
     * Builds a Player from JSON holding only a match id and a user id.
     */
    private static LanravoPlayer player(String matchId, String userId) {
        return new LanravoPlayer(new Gson().fromJson("{id:'" + matchId + "',userId:'" + userId + "'}", Player.class));
    }

    @Test
    public void playersSortByNumericMatchIdAndKnowTheCurrentUser() {
        TestStatics.reset();
        LanravoPreferences.instance(RuntimeEnvironment.getApplication());
        LanravoUserPreferences.instance(RuntimeEnvironment.getApplication())
                .updateUser(new Gson().fromJson("{id:'u2'}", User.class));

        List<LanravoPlayer> players = new ArrayList<>(Arrays.asList(
                player("100", "u1"), player("9", "u2"), player("10", "u3")));
        // Numeric order gives 9, 10, 100, whereas string order would give 10, 100, 9.
        Collections.sort(players);

        assertEquals("9", players.get(0).getPlayerMatchId());
        assertEquals("100", players.get(2).getPlayerMatchId());
        // Player 9 belongs to u2, the user stored above.
        assertTrue(players.get(0).isCurrentPlayer());
        assertFalse(players.get(1).isCurrentPlayer());
        // A non-numeric id compares equal to a numeric one instead of throwing.
        assertEquals(0, player("abc", "u1").compareTo(player("5", "u3")));
    }
}
