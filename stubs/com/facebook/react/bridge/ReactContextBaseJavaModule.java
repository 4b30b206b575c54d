package com.facebook.react.bridge;

import java.util.Map;

/**
 * Stand-in for React Native's ReactContextBaseJavaModule, used because the real bridge needs
 * Android-only native libraries. Base of the native modules: keeps the context they were created
 * with. The hooks initialize/onCatalystInstanceDestroy do nothing unless a module overrides them,
 * and getConstants is null (no constants) unless overridden, as in React Native.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    public Map<String, Object> getConstants() {
        return null;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }
}
