package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

/**
 * Stand-in for React Native's OkHttpClientProvider, used because the real bridge needs Android-only
 * native libraries. Holds the OkHttp client that React Native networking uses: the one set with
 * replaceOkHttpClient, or a default client made on first use.
 */
public class OkHttpClientProvider {
    private static OkHttpClient sClient;

    public static synchronized OkHttpClient getOkHttpClient() {
        if (sClient == null) {
            // Unconfigured here, unlike React Native's default.
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    public static synchronized void replaceOkHttpClient(OkHttpClient client) {
        sClient = client;
    }
}
