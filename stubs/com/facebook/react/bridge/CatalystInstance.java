package com.facebook.react.bridge;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for React Native's CatalystInstance, used because the real bridge needs Android-only
 * native libraries (it runs the JS engine). Here it is the registry of one React context: the
 * native modules created from the registered packages, found by class, and the JS modules the
 * stand-in has (the device event emitter, which hands events to
 * {@link DeviceEventManagerModule#addEventListener} listeners while the instance lives).
 */
public class CatalystInstance {
    private final List<NativeModule> mNativeModules;
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter;
    private volatile boolean mDestroyed;

    public CatalystInstance(Collection<? extends NativeModule> nativeModules) {
        mNativeModules = Collections.unmodifiableList(new ArrayList<NativeModule>(nativeModules));
        mEventEmitter = DeviceEventManagerModule.createEmitter(this);
    }

    /** Calls initialize() on every native module, as the bridge does once the context is set up. */
    public void initialize() {
        for (NativeModule module : mNativeModules) {
            module.initialize();
        }
    }

    /** The first registered module that is an instance of the class, or null. */
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mNativeModules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(mEventEmitter);
        }
        // Only the event emitter exists here; React Native returns a proxy for any JS module
        // interface.
        throw new IllegalArgumentException("The React Native stand-in has no JS module " + jsInterface.getName());
    }

    public void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        for (NativeModule module : mNativeModules) {
            module.onCatalystInstanceDestroy();
        }
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }
}
