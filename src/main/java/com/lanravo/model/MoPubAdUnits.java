package com.lanravo.model;

/**
 * A named ad placement (such as "ftue_video") and the ad unit ids it uses in each orientation.
 */
public class MoPubAdUnits {
    private String name;
    private String portraitUnitId;
    private String landscapeUnitId;

    public String getName() {
        return name;
    }

    public String getPortraitUnitId() {
        return portraitUnitId;
    }

    public String getLandscapeUnitId() {
        return landscapeUnitId;
    }
}
