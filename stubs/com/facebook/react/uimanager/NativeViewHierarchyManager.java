package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

/**
 * Stand-in for React Native's NativeViewHierarchyManager, used because the real bridge needs
 * Android-only native libraries. Knows the native views by tag, on the main thread: the root views
 * (whose id is their tag), the views made through {@link UIManagerModule#createView}, and any view
 * inside a root view whose id is the tag.
 */
public class NativeViewHierarchyManager {
    private final SparseArray<View> mTagsToViews = new SparseArray<>();
    private final SparseArray<ViewManager> mTagsToViewManagers = new SparseArray<>();
    private final SparseArray<ThemedReactContext> mRootTagsToContexts = new SparseArray<>();

    NativeViewHierarchyManager() {
    }

    public View resolveView(int tag) {
        UiThreadUtil.assertOnUiThread();
        View view = mTagsToViews.get(tag);
        for (int i = 0; view == null && i < mRootTagsToContexts.size(); i++) {
            view = mTagsToViews.get(mRootTagsToContexts.keyAt(i)).findViewById(tag);
        }
        if (view == null) {
            throw new IllegalArgumentException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }

    void addRootView(int tag, View rootView, ThemedReactContext context) {
        rootView.setId(tag);
        mTagsToViews.put(tag, rootView);
        mRootTagsToContexts.put(tag, context);
    }

    void removeRootView(int tag) {
        View rootView = mTagsToViews.get(tag);
        if (rootView != null) {
            rootView.setId(View.NO_ID);
        }
        mTagsToViews.remove(tag);
        mRootTagsToContexts.remove(tag);
    }

    @SuppressWarnings("unchecked")
    void createView(int tag, ViewManager viewManager, int rootViewTag, ReadableMap props) {
        ThemedReactContext context = mRootTagsToContexts.get(rootViewTag);
        if (context == null) {
            throw new IllegalArgumentException("No root view with tag " + rootViewTag);
        }
        mTagsToViews.put(tag, viewManager.createView(tag, context, props));
        mTagsToViewManagers.put(tag, viewManager);
    }

    @SuppressWarnings("unchecked")
    void setChildren(int tag, ReadableArray childrenTags) {
        ViewGroup parent = (ViewGroup) resolveView(tag);
        ViewManager viewManager = mTagsToViewManagers.get(tag);
        for (int i = 0; i < childrenTags.size(); i++) {
            View child = resolveView(childrenTags.getInt(i));
            if (viewManager instanceof ViewGroupManager) {
                ((ViewGroupManager) viewManager).addView(parent, child, i);
            } else {
                parent.addView(child, i);
            }
        }
    }
}
