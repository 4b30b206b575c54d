package com.facebook.react.modules.network;

import okhttp3.Interceptor;

/**
 * Stand-in for React Native's NetworkInterceptorCreator, used because the real bridge needs
 * Android-only native libraries. Creates an OkHttp interceptor for React Native networking.
 */
public interface NetworkInterceptorCreator {
    Interceptor create();
}
