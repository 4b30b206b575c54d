package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;

/**
 * Stand-in for React Native's ThemedReactContext, used because the real bridge needs Android-only
 * native libraries: the type of context a ViewManager makes its views with.
 */
public class ThemedReactContext extends ReactContext {
    ThemedReactContext(Context base) {
        super(base);
    }
}
