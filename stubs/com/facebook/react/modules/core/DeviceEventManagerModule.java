package com.facebook.react.modules.core;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's DeviceEventManagerModule, used because the real bridge needs
 * Android-only native libraries (there is no JS side to receive events). Here the device event
 * emitter hands each event (name and payload, as emitted) to the listeners added with
 * {@link #addEventListener}, at once on the emitting thread, so a run or a test sees what the JS
 * side would receive. Events emitted after the React instance is destroyed are dropped, as the
 * bridge drops calls to a destroyed instance.
 */
public final class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }

    /** Receives the events that the JS side would receive. */
    public interface EventListener {
        void onEvent(String eventName, Object data);
    }

    /**
     * Static, so listeners hear every instance; React Native sends each event only to its own
     * context's JS.
     */
    private static final List<EventListener> sListeners = new CopyOnWriteArrayList<>();

    private DeviceEventManagerModule() {
    }

    public static void addEventListener(EventListener listener) {
        sListeners.add(listener);
    }

    public static void removeEventListener(EventListener listener) {
        sListeners.remove(listener);
    }

    /** The emitter that the given instance hands out from getJSModule. */
    public static RCTDeviceEventEmitter createEmitter(final CatalystInstance instance) {
        return new RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                if (instance.isDestroyed()) {
                    return;
                }
                for (EventListener listener : sListeners) {
                    listener.onEvent(eventName, data);
                }
            }
        };
    }
}
