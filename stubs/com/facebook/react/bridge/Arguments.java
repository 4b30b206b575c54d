package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Arguments, used because the real bridge needs Android-only native
 * libraries. Creates the maps and arrays that go to the JS side, here on Java collections.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Nested maps and arrays become HashMaps and ArrayLists, as toHashMap/toArrayList return them. */
    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }
}
