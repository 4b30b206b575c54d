package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.facebook.react.bridge.UiThreadUtil;

/**
 * Stand-in for React Native's ReactRootView, used because the real bridge needs Android-only native
 * libraries. The view that hosts a React application. Here startReactApplication attaches it to the
 * instance manager (starting the context if needed); once the context is up the view is registered
 * with the UIManagerModule under its root tag, so UI blocks reach it. The initial properties
 * are kept, since no JS runs.
 */
public class ReactRootView extends FrameLayout {
    private ReactInstanceManager mReactInstanceManager;
    private Bundle mAppProperties;
    private int mRootViewTag;

    public ReactRootView(Context context) {
        super(context);
    }

    public ReactRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The module name is ignored here; React Native keeps it and runs that JS application.
     */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      Bundle initialProperties) {
        UiThreadUtil.assertOnUiThread();
        if (mReactInstanceManager != null) {
            throw new IllegalStateException("This root view has already been attached to a catalyst instance manager");
        }
        mReactInstanceManager = reactInstanceManager;
        mAppProperties = initialProperties;
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground();
        }
        reactInstanceManager.attachRootView(this);
    }

    public void unmountReactApplication() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.detachRootView(this);
            mReactInstanceManager = null;
        }
    }

    public Bundle getAppProperties() {
        return mAppProperties;
    }

    /** The root tag, 0 while the view is not registered with a React context. */
    public int getRootViewTag() {
        return mRootViewTag;
    }

    void setRootViewTag(int rootViewTag) {
        mRootViewTag = rootViewTag;
    }
}
