package com.lanravo.model;

/** A prize that can be bought with Ticketz. */
public class TicketzPrize {
    private String id;
    private String name;
    private String imageUrl;
    /**
     * The price of the prize, in Ticketz.
     */
    private int cost;
}
