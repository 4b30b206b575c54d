package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Callback, used because the real bridge needs Android-only native
 * libraries. A native module answers the JS side through it; here whoever acts as the JS side
 * (a test, another native class) implements it and receives the arguments as given.
 */
public interface Callback {
    void invoke(Object... args);
}
