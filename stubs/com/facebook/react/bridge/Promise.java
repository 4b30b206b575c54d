package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Promise, used because the real bridge needs Android-only native
 * libraries. A native module settles a JS promise through it; here whoever acts as the JS side
 * implements it.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
