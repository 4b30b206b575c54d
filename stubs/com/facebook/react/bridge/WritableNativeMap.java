/*
 * putArray and putMap store any ReadableArray or ReadableMap as the same object in this stub,
 * unlike React Native, which asserts that the value is a native array or map and fails with
 * "Illegal type provided".
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for React Native's WritableNativeMap, used because the real bridge needs Android-only
 * native libraries (the real map lives in native memory). Here the entries are a LinkedHashMap.
 * As on the bridge, numbers are kept as doubles (getInt truncates); a missing key, or null for a
 * boolean or number, throws, while getString/getMap/getArray return null for a null value.
 */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> mEntries = new LinkedHashMap<>();

    private Object value(String name) {
        if (!mEntries.containsKey(name)) {
            throw new IllegalArgumentException("No such key: " + name);
        }
        return mEntries.get(name);
    }

    private Object nonNullValue(String name) {
        Object value = value(name);
        if (value == null) {
            throw new IllegalArgumentException("Value for key is null: " + name);
        }
        return value;
    }

    @Override
    public boolean hasKey(String name) {
        return mEntries.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return value(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) nonNullValue(name);
    }

    @Override
    public double getDouble(String name) {
        return (Double) nonNullValue(name);
    }

    @Override
    public int getInt(String name) {
        return ((Double) nonNullValue(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) value(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) value(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) value(name);
    }

    @Override
    public ReadableType getType(String name) {
        return ReadableType.of(value(name));
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : mEntries.entrySet()) {
            result.put(entry.getKey(), Arguments.toJava(entry.getValue()));
        }
        return result;
    }

    @Override
    public void putNull(String key) {
        mEntries.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mEntries.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mEntries.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mEntries.put(key, (double) value);
    }

    @Override
    public void putString(String key, String value) {
        mEntries.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        mEntries.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        mEntries.put(key, value);
    }

    @Override
    public String toString() {
        return toHashMap().toString();
    }
}
