package com.facebook.react.uimanager;

/**
 * Stand-in for React Native's UIBlock, used because the real bridge needs Android-only native
 * libraries. Work that {@link UIManagerModule#addUIBlock} runs on the main thread against the views
 * the {@link NativeViewHierarchyManager} knows.
 */
public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
