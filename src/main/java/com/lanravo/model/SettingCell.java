package com.lanravo.model;

/** One server setting of GET /v1/settings: {"key": ..., "value": ...}. */
public class SettingCell {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    /**
     * Always text; callers convert it to the type the key needs.
     */
    public String getValue() {
        return value;
    }
}
