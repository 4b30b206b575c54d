package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;

import com.facebook.react.bridge.UiThreadUtil;

/**
 * Stand-in for React Native's NativeViewHierarchyManager, used because the real bridge needs
 * Android-only native libraries. Knows the native views by tag, on the main thread: the root views
 * (whose id is their tag) and any view inside a root view whose id is the tag.
 */
public class NativeViewHierarchyManager {
    private final SparseArray<View> mRootViews = new SparseArray<>();

    NativeViewHierarchyManager() {
    }

    public View resolveView(int tag) {
        UiThreadUtil.assertOnUiThread();
        View view = mRootViews.get(tag);
        for (int i = 0; view == null && i < mRootViews.size(); i++) {
            view = mRootViews.valueAt(i).findViewById(tag);
        }
        if (view == null) {
            // React Native throws IllegalViewOperationException here, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }

    void addRootView(int tag, View rootView) {
        rootView.setId(tag);
        mRootViews.put(tag, rootView);
    }

    void removeRootView(int tag) {
        View rootView = mRootViews.get(tag);
        if (rootView != null) {
            rootView.setId(View.NO_ID);
        }
        mRootViews.remove(tag);
    }
}
