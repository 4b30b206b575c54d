package com.lanravo.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The server's error body, {"name": "...", "message": "..."}.
 */
public class Error {
    /**
     * At most 64 * 1024 = 65536 bytes are peeked; a longer body is cut, fails to parse and gives
     * null.
     */
    private static final long MAX_ERROR_BODY_BYTES = 64 * 1024;
    private static final Gson GSON = new Gson();

    public String name;
    public String message;

    /**
     * The error in the response body, or null when the body is not a named error. The body is
     * peeked, not consumed: the response still goes to its caller.
     */
    public static Error fromResponse(Response response) {
        try {
            ResponseBody body = response.peekBody(MAX_ERROR_BODY_BYTES);
            String text = body.string().trim();
            // Bodies that are not a JSON object, such as HTML or plain text, give null without
            // going to Gson.
            if (!text.startsWith("{")) {
                return null;
            }
            Error error = GSON.fromJson(text, Error.class);
            // An object without "name" is not taken for a server error.
            return error == null || error.name == null ? null : error;
        } catch (IOException | JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
