package com.lanravo.util;

/** Constants shared across the SDK. */
public final class LanravoConstants {
    /**
     * Constants only; the private constructor keeps the class from being created.
     */
    private LanravoConstants() {
    }

    /** Why the SDK is unavailable; passed by name to AppDisabledActivity. */
    public enum AppDisabledMode {
        /** This build of the game has been turned off by the server. */
        BINARY_DISABLED_MODE,
        /** The game must be updated before it can be used. */
        FORCE_UPDATE_DISABLED,
        /** The server cannot be reached. */
        NO_NETWORK_MODE
    }
}
