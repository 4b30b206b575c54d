/*
 * The values sit on a Java list, and a pushed array or map is kept as the same object, so later
 * changes to it show here. pushArray and pushMap take any ReadableArray or ReadableMap in this
 * stub, unlike React Native, which asserts that the value is a native array or map and fails with
 * "Illegal type provided".
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's WritableNativeArray, used because the real bridge needs Android-only
 * native libraries (the real array lives in native memory). Here the values are an ArrayList, with
 * numbers kept as doubles as on the bridge.
 */
public class WritableNativeArray implements WritableArray {
    private final List<Object> mValues = new ArrayList<>();

    private Object nonNullValue(int index) {
        Object value = mValues.get(index);
        if (value == null) {
            throw new IllegalArgumentException("Value at index is null: " + index);
        }
        return value;
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public boolean isNull(int index) {
        return mValues.get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) nonNullValue(index);
    }

    @Override
    public double getDouble(int index) {
        return (Double) nonNullValue(index);
    }

    @Override
    public int getInt(int index) {
        return ((Double) nonNullValue(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) mValues.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) mValues.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mValues.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return ReadableType.of(mValues.get(index));
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : mValues) {
            result.add(Arguments.toJava(value));
        }
        return result;
    }

    @Override
    public void pushNull() {
        mValues.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        mValues.add(value);
    }

    @Override
    public void pushDouble(double value) {
        mValues.add(value);
    }

    @Override
    public void pushInt(int value) {
        mValues.add((double) value);
    }

    @Override
    public void pushString(String value) {
        mValues.add(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        mValues.add(array);
    }

    @Override
    public void pushMap(ReadableMap map) {
        mValues.add(map);
    }

    @Override
    public String toString() {
        return toArrayList().toString();
    }
}
