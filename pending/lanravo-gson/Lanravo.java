package com.lanravo;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * PENDING (delete when src/main/java/com/lanravo/Lanravo.java leaves the pom excludes): the API
 * layer reads Lanravo.GSON, and the real Lanravo is a hub file that joins the build last. This
 * holds the same GSON as the real file (snake_case) and nothing else.
 */
public class Lanravo {
    public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(
            FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
}
