/*
 * Holds a snapshot of the device's network, root and location state, filled field by field through
 * Builder and turned into a bridge map for the React UI. A field whose setter is never called
 * keeps its default: null for the id, false for each flag.
 */
package com.lanravo.model;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

/**
 * The device's changing state (network, root, location sources) as the React UI asks for it.
 * Made through {@link Builder}.
 */
public class Device {
    private String id;
    private boolean wifi;
    private boolean rooted;
    private boolean gps;
    private boolean networkLocation;
    private boolean locationServices;
    private boolean mockLocation;

    /**
     * Private, so instances come only from Builder.
     */
    private Device() {
    }

    /** The state as a map the bridge can carry to the React UI. */
    public WritableMap toWritableMap() {
        // All seven keys are always written, so an unset id still appears, as null, and unset
        // flags appear as false.
        WritableMap map = new WritableNativeMap();
        map.putString("id", id);
        map.putBoolean("wifi", wifi);
        map.putBoolean("rooted", rooted);
        map.putBoolean("gps", gps);
        map.putBoolean("networkLocation", networkLocation);
        map.putBoolean("locationServices", locationServices);
        map.putBoolean("mockLocation", mockLocation);
        return map;
    }

    public static class Builder {
        /**
         * Setters change this one instance, and create returns that same object, so later setter
         * calls still change a Device already returned.
         */
        private final Device device = new Device();

        public Builder setID(String id) {
            device.id = id;
            return this;
        }

        public Builder setWiFi(boolean wifi) {
            device.wifi = wifi;
            return this;
        }

        public Builder setRooted(boolean rooted) {
            device.rooted = rooted;
            return this;
        }

        public Builder setGPS(boolean gps) {
            device.gps = gps;
            return this;
        }

        public Builder setNetworkLocation(boolean networkLocation) {
            device.networkLocation = networkLocation;
            return this;
        }

        public Builder setLocationServices(boolean locationServices) {
            device.locationServices = locationServices;
            return this;
        }

        public Builder setMockLocation(boolean mockLocation) {
            device.mockLocation = mockLocation;
            return this;
        }

        public Device create() {
            return device;
        }
    }
}
