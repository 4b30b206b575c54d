package com.facebook.react;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's ReactInstanceManager, used because the real bridge needs Android-only
 * native libraries (it loads and runs the JS bundle). Here it creates the React context without a
 * JS engine: a ReactApplicationContext whose {@link CatalystInstance} holds the registered
 * packages' native modules plus a UIManagerModule. Like React Native it does this
 * asynchronously: createReactContextInBackground posts the work to the main Looper, then the
 * attached root views are registered. The JS bundle file is kept
 * ({@link #getJSBundleFile()}) but not run.
 */
public class ReactInstanceManager {
    private final Application mApplication;
    private final String mJSBundleFile;
    private final List<ReactPackage> mPackages;
    private final List<ReactRootView> mAttachedRootViews = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSetupReactContext = new Runnable() {
        @Override
        public void run() {
            setupReactContext();
        }
    };
    private volatile ReactContext mCurrentReactContext;
    private boolean mHasStartedCreatingInitialContext;

    ReactInstanceManager(Application application, String jsBundleFile, List<ReactPackage> packages) {
        mApplication = application;
        mJSBundleFile = jsBundleFile;
        mPackages = new ArrayList<>(packages);
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /** The bundle this instance would run: a file path or "assets://name". */
    public String getJSBundleFile() {
        return mJSBundleFile;
    }

    public void createReactContextInBackground() {
        if (mHasStartedCreatingInitialContext) {
            throw new IllegalStateException("createReactContextInBackground should only be called when creating the react application for the first time");
        }
        mHasStartedCreatingInitialContext = true;
        mMainHandler.post(mSetupReactContext);
    }

    public boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void attachRootView(ReactRootView rootView) {
        UiThreadUtil.assertOnUiThread();
        mAttachedRootViews.add(rootView);
        if (mCurrentReactContext != null) {
            attachRootViewToInstance(rootView, mCurrentReactContext);
        }
    }

    public void detachRootView(ReactRootView rootView) {
        UiThreadUtil.assertOnUiThread();
        if (mAttachedRootViews.remove(rootView) && mCurrentReactContext != null && rootView.getRootViewTag() != 0) {
            mCurrentReactContext.getNativeModule(UIManagerModule.class).removeRootView(rootView.getRootViewTag());
            rootView.setRootViewTag(0);
        }
    }

    /** Destroys the current context (its modules are told) and lets a new one be created. */
    public void destroy() {
        UiThreadUtil.assertOnUiThread();
        mMainHandler.removeCallbacks(mSetupReactContext);
        ReactContext context = mCurrentReactContext;
        mCurrentReactContext = null;
        mHasStartedCreatingInitialContext = false;
        if (context != null) {
            for (ReactRootView rootView : mAttachedRootViews) {
                context.getNativeModule(UIManagerModule.class).removeRootView(rootView.getRootViewTag());
                rootView.setRootViewTag(0);
            }
            context.getCatalystInstance().destroy();
        }
    }

    private void setupReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<NativeModule> nativeModules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            nativeModules.addAll(reactPackage.createNativeModules(context));
        }
        // Only UIManagerModule is added here. React Native's core package also brings modules such
        // as timing, device events and exceptions.
        nativeModules.add(new UIManagerModule(context));
        CatalystInstance catalystInstance = new CatalystInstance(nativeModules);
        context.initializeWithInstance(catalystInstance);
        catalystInstance.initialize();
        mCurrentReactContext = context;
        for (ReactRootView rootView : mAttachedRootViews) {
            attachRootViewToInstance(rootView, context);
        }
    }

    private void attachRootViewToInstance(ReactRootView rootView, ReactContext context) {
        rootView.setRootViewTag(context.getNativeModule(UIManagerModule.class).addRootView(rootView));
    }
}
