package com.lanravo.util;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking GETs of whole files (OTA downloads) on a given OkHttp client. Never returns null: a
 * request that cannot be made or sent gives {@link #defaultResponse(String)} instead.
 */
public class AdHocHttpClient {
    private static final String TAG = "AD_HOC_HTTP_CLIENT";
    /** Stands for "no request was sent"; the reserved .invalid name never resolves. */
    private static final String NO_URL = "http://no-request.invalid/";

    private final OkHttpClient mClient;

    public AdHocHttpClient(OkHttpClient client) {
        mClient = client;
    }

    /** Call from a background thread. */
    @NonNull
    public Response get(String url) {
        Request request;
        try {
            // Builder.url throws IllegalArgumentException on a malformed or non-HTTP URL; that
            // becomes a status-0 response.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            ContraUtils.log(TAG, "e", e, "Invalid URL: " + url);
            return defaultResponse("Invalid URL: " + url);
        }
        try {
            // Blocks until the response arrives; the caller owns it and must close its body.
            return mClient.newCall(request).execute();
        } catch (IOException e) {
            ContraUtils.log(TAG, "e", e, "Request failed: " + url);
            // Carries the request actually tried, so callers can tell which URL failed.
            return defaultResponse("Request failed: " + e.getMessage()).newBuilder().request(request).build();
        }
    }

    /** A response with status 0 (no HTTP status) carrying the message as its body. */
    @NonNull
    public Response defaultResponse(String message) {
        // Code 0 is outside HTTP's range, so no real response looks like it, and isSuccessful() is
        // false.
        return new Response.Builder()
                .request(new Request.Builder().url(NO_URL).build())
                .protocol(Protocol.HTTP_1_1)
                .code(0)
                .message(message)
                .body(ResponseBody.create(MediaType.parse("text/plain"), message))
                .build();
    }
}
