package com.lanravo;

/**
 * The data of one sync message as handed to a {@link LanravoSync.UnitySyncDelegate}: Unity's
 * Java proxies take an object more easily than a raw byte array.
 */
public class UnitySyncDataWrapper {
    /**
     * Kept as passed and never copied; getData returns this same array.
     */
    private final byte[] data;

    public UnitySyncDataWrapper(byte[] data) {
        this.data = data;
    }

    /** The bytes the opponent sent. */
    public byte[] getData() {
        return data;
    }
}
