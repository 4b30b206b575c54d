package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.UiThreadUtil;

/**
 * Stand-in for React Native's UIManagerModule, used because the real bridge needs Android-only
 * native libraries. Every React context has one (the ReactInstanceManager adds it). UI blocks are
 * posted to the main Looper, in order, and run against its {@link NativeViewHierarchyManager};
 * each root view gets its own tag.
 */
public class UIManagerModule extends ReactContextBaseJavaModule {
    private final NativeViewHierarchyManager mNativeViewHierarchyManager = new NativeViewHierarchyManager();
    private int mNextRootViewTag = 1;

    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    /** Registers a root view on the main thread and returns its tag, which also becomes its id. */
    public int addRootView(View rootView) {
        UiThreadUtil.assertOnUiThread();
        // Tags here go 1, 2, 3; React Native steps root tags by 10.
        int tag = mNextRootViewTag++;
        mNativeViewHierarchyManager.addRootView(tag, rootView);
        return tag;
    }

    public void removeRootView(int rootViewTag) {
        UiThreadUtil.assertOnUiThread();
        mNativeViewHierarchyManager.removeRootView(rootViewTag);
    }

    public void addUIBlock(final UIBlock block) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                block.execute(mNativeViewHierarchyManager);
            }
        });
    }
}
