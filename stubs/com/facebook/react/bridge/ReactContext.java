package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for React Native's ReactContext, used because the real bridge needs Android-only native
 * libraries. A Context that also reaches the native and JS modules of its {@link CatalystInstance}.
 */
public class ReactContext extends ContextWrapper {
    private CatalystInstance mCatalystInstance;

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithInstance(CatalystInstance catalystInstance) {
        // A null instance is accepted here; React Native throws IllegalArgumentException for it.
        if (mCatalystInstance != null) {
            throw new IllegalStateException("ReactContext has been already initialized");
        }
        mCatalystInstance = catalystInstance;
    }

    public CatalystInstance getCatalystInstance() {
        return mCatalystInstance;
    }

    public boolean hasActiveCatalystInstance() {
        return mCatalystInstance != null && !mCatalystInstance.isDestroyed();
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return requireInstance().getJSModule(jsInterface);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return requireInstance().getNativeModule(nativeModuleInterface);
    }

    private CatalystInstance requireInstance() {
        if (mCatalystInstance == null) {
            throw new IllegalStateException("Tried to access a module before the React instance was fully set up");
        }
        return mCatalystInstance;
    }
}
