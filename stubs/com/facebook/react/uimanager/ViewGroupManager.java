package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for React Native's ViewGroupManager, used because the real bridge needs Android-only
 * native libraries. A ViewManager whose views hold children; {@link UIManagerModule#setChildren}
 * adds them through {@link #addView}.
 */
public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {
    public void addView(T parent, View child, int index) {
        parent.addView(child, index);
    }
}
