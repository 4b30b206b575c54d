package com.lanravo.util;

/**
 * The server settings the SDK reads by name. Each one carries the key it has in the
 * GET /v1/settings list ({@link com.lanravo.model.SettingCell}).
 */
public enum GameSetting {
    /** "OFF", "CASH" (cash tournaments only), or anything else for on. */
    HEARTBEAT_STATUS("heartbeat.status"),
    /** Seconds between in-progress score heartbeats, as an integer. */
    HEARTBEAT_SECONDS("heartbeat.seconds"),
    /** The AWS region name of the analytics identity pool. */
    COGNITO_REGION("cognito.region"),
    /**
     * Id of the analytics identity pool whose region COGNITO_REGION gives.
     */
    COGNITO_POOL_ID("cognito.pool.id"),
    /** Base URL of the over-the-air JavaScript bundle. */
    OTA_BASE_PACKAGE_URL("theme.base.url"),
    /** Base URL of the custom theme. */
    CUSTOM_THEME_URL("theme.custom.url"),
    /** The real-time sync server of sync matches, "host:port". */
    SYNC_SERVER_ADDRESS("sync_server_address");

    /**
     * The server's name for the setting, which can differ from the constant's:
     * OTA_BASE_PACKAGE_URL is "theme.base.url".
     */
    private final String key;

    GameSetting(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
