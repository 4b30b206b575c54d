package com.lanravo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

public class MatchTest {
    // The naming policy of Lanravo.GSON.
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    @Test
    public void getPlayerByUserFindsTheUsersEntryFromServerJson() {
        Match match = GSON.fromJson("{\"id\":\"m1\",\"players\":["
                + "{\"id\":\"11\",\"user_id\":\"u1\",\"name\":\"ann\"},"
                + "{\"id\":\"12\",\"user_id\":\"u2\",\"name\":\"bob\"}],"
                + "\"rules\":[{\"name\":\"time\",\"value\":\"60\"}]}", Match.class);

        assertEquals("12", match.getPlayerByUser(GSON.fromJson("{\"id\":\"u2\"}", User.class)).getId());
        assertNull(match.getPlayerByUser(GSON.fromJson("{\"id\":\"u3\"}", User.class)));
        assertEquals("60", match.getRules()[0].getValue());
    }
}
