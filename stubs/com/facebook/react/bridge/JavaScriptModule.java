package com.facebook.react.bridge;

/**
 * Stand-in for React Native's JavaScriptModule, used because the real bridge needs Android-only
 * native libraries. It marks an interface whose calls go to the JS side; here
 * {@link ReactContext#getJSModule(Class)} hands out the implementations the stand-in has.
 */
public interface JavaScriptModule {
}
