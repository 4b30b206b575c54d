package com.lanravo.util;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The last {@code capacity} key codes pressed, oldest first; older ones drop out as new ones come.
 * Compared in order with an expected sequence (the debug-menu volume keys).
 */
public class KeySequence {
    private final int mCapacity;
    private final ArrayDeque<Integer> mKeys;

    public KeySequence(int capacity) {
        mCapacity = capacity;
        // The deque grows past this initial size on its own; mCapacity is what bounds it.
        mKeys = new ArrayDeque<>(capacity);
    }

    public void addKeyPress(int keyCode) {
        // At capacity the oldest press drops: with capacity 3, pressing 1, 2, 3, 4 leaves 2, 3, 4.
        if (mKeys.size() == mCapacity) {
            mKeys.removeFirst();
        }
        mKeys.addLast(keyCode);
    }

    /** True when the last presses are exactly {@code expected}, in order (oldest first). */
    public boolean equals(Integer[] expected) {
        // An overload, not Object.equals. Fewer presses than expected never match.
        return Arrays.equals(mKeys.toArray(new Integer[0]), expected);
    }
}
