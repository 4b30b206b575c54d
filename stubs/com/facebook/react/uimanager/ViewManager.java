package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for React Native's ViewManager, used because the real bridge needs Android-only native
 * libraries. Makes the native view for a JS component name ({@link #getName()}); here
 * {@link UIManagerModule#createView} asks it for a view, gives the view its tag as id and applies
 * the props through the manager's {@link ReactProp} setters.
 */
public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    T createView(int tag, ThemedReactContext reactContext, ReadableMap props) {
        T view = createViewInstance(reactContext);
        view.setId(tag);
        if (props != null) {
            updateProperties(view, props);
        }
        return view;
    }

    void updateProperties(T view, ReadableMap props) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !props.hasKey(prop.name())) {
                continue;
            }
            String name = prop.name();
            Class<?> type = method.getParameterTypes()[1];
            boolean isNull = props.isNull(name);
            Object value;
            if (type == boolean.class) {
                value = isNull ? prop.defaultBoolean() : props.getBoolean(name);
            } else if (type == int.class) {
                value = isNull ? prop.defaultInt() : props.getInt(name);
            } else if (type == float.class) {
                value = isNull ? prop.defaultFloat() : (float) props.getDouble(name);
            } else if (type == double.class) {
                value = isNull ? prop.defaultDouble() : props.getDouble(name);
            } else if (isNull) {
                value = null;
            } else if (type == Boolean.class) {
                value = props.getBoolean(name);
            } else if (type == Integer.class) {
                value = props.getInt(name);
            } else if (type == Double.class) {
                value = props.getDouble(name);
            } else if (type == String.class) {
                value = props.getString(name);
            } else if (type == ReadableMap.class) {
                value = props.getMap(name);
            } else if (type == ReadableArray.class) {
                value = props.getArray(name);
            } else {
                throw new IllegalArgumentException("Unsupported type " + type.getName() + " of prop " + name);
            }
            try {
                method.invoke(this, view, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot set prop " + name, e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Setting prop " + name + " failed", e.getCause());
            }
        }
    }
}
