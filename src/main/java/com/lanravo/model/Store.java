package com.lanravo.model;

/** The in-app store: the Z packages on sale. */
public class Store {
    private Item[] items;

    static class Item {
        private String id;
        private String name;
        private int zAmount;
        private String price;
    }
}
