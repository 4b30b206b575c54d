package com.lanravo.model;

/** The user's Ticketz balance and tier. */
public class TicketzTierStatus {
    private int ticketz;
    private String tier;
    /**
     * The Ticketz figure tied to reaching the next tier, in the same unit as ticketz.
     */
    private int nextTierTicketz;
}
