package com.lanravo.model;

/** A device's subscription to a tournament's event notifications. */
public class EventSubscription {
    private String id;
    private String tournamentId;
    private String deviceId;
    private boolean subscribed;
}
