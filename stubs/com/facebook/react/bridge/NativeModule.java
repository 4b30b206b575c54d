package com.facebook.react.bridge;

/**
 * Stand-in for React Native's NativeModule, used because the real bridge needs Android-only native
 * libraries. A module created by a ReactPackage; {@link CatalystInstance} initializes it when the
 * React context is set up and tells it when the context is destroyed.
 */
public interface NativeModule {
    String getName();

    void initialize();

    void onCatalystInstanceDestroy();
}
