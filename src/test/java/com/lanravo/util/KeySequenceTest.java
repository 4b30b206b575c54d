package com.lanravo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

public class KeySequenceTest {
    private static final int UP = KeyEvent.KEYCODE_VOLUME_UP;
    private static final int DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
    private static final Integer[] DEBUG = {UP, UP, DOWN, DOWN, UP, DOWN, UP, DOWN};

    private static KeySequence press(int... keys) {
        KeySequence sequence = new KeySequence(8);
        for (int key : keys) {
            sequence.addKeyPress(key);
        }
        return sequence;
    }

    /** Older presses drop out, so the sequence counts after any keys before it. */
    @Test
    public void matchesTheLastPressesInOrder() {
        assertTrue(press(DOWN, KeyEvent.KEYCODE_BACK, UP, UP, DOWN, DOWN, UP, DOWN, UP, DOWN).equals(DEBUG));
        assertFalse(press(UP, UP, DOWN, DOWN, UP, DOWN, DOWN, UP).equals(DEBUG));
        assertFalse(press(UP, DOWN, DOWN, UP, DOWN, UP, DOWN).equals(DEBUG));
    }
}
