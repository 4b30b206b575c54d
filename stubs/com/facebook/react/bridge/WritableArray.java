package com.facebook.react.bridge;

/**
 * Stand-in for React Native's WritableArray, used because the real bridge needs Android-only native
 * libraries. An array built in Java for the JS side; here {@link WritableNativeArray} implements it.
 */
public interface WritableArray extends ReadableArray {
    void pushNull();

    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushInt(int value);

    void pushString(String value);

    void pushArray(ReadableArray array);

    void pushMap(ReadableMap map);
}
