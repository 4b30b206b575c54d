package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's UIManagerModule, used because the real bridge needs Android-only
 * native libraries. Every React context has one (the ReactInstanceManager adds it). UI blocks and
 * the JS side's view operations (createView, setChildren) are posted to the main Looper, in order,
 * and run against its {@link NativeViewHierarchyManager}; root views get tags 1, 11, 21, ...
 */
public class UIManagerModule extends ReactContextBaseJavaModule {
    private static final int ROOT_VIEW_TAG_INCREMENT = 10;

    private final Map<String, ViewManager> mViewManagers = new HashMap<>();
    private final NativeViewHierarchyManager mNativeViewHierarchyManager = new NativeViewHierarchyManager();
    private int mNextRootViewTag = 1;

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        super(reactContext);
        for (ViewManager viewManager : viewManagers) {
            mViewManagers.put(viewManager.getName(), viewManager);
        }
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    /** Registers a root view on the main thread and returns its tag, which also becomes its id. */
    public int addRootView(View rootView) {
        UiThreadUtil.assertOnUiThread();
        int tag = mNextRootViewTag;
        mNextRootViewTag += ROOT_VIEW_TAG_INCREMENT;
        mNativeViewHierarchyManager.addRootView(tag, rootView,
                new ThemedReactContext(getReactApplicationContext(), rootView.getContext()));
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

    @ReactMethod
    public void createView(final int tag, String className, final int rootViewTag, final ReadableMap props) {
        final ViewManager viewManager = mViewManagers.get(className);
        if (viewManager == null) {
            throw new IllegalArgumentException("No ViewManager defined for class " + className);
        }
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNativeViewHierarchyManager.createView(tag, viewManager, rootViewTag, props);
            }
        });
    }

    @ReactMethod
    public void setChildren(final int viewTag, final ReadableArray childrenTags) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNativeViewHierarchyManager.setChildren(viewTag, childrenTags);
            }
        });
    }
}
