package com.facebook.react.uimanager;

import android.view.ViewGroup;

/**
 * Stand-in for React Native's ViewGroupManager, used because the real bridge needs Android-only
 * native libraries. A ViewManager whose views hold children.
 */
public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {
}
