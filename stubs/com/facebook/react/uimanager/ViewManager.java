package com.facebook.react.uimanager;

import android.view.View;

/**
 * Stand-in for React Native's ViewManager, used because the real bridge needs Android-only native
 * libraries. Makes the native view for a JS component name ({@link #getName()}).
 */
public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);
}
