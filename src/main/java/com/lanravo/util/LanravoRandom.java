package com.lanravo.util;

import java.util.Random;

/**
 * The random number generator a game uses during a match. It is {@link Random}, whose sequence is
 * fixed for a seed on every device, so players given the same seed draw the same numbers.
 */
public class LanravoRandom extends Random {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private: generators are only made in this package, where LanravoRandomUtils seeds
     * them per match.
     */
    LanravoRandom(long seed) {
        super(seed);
    }
}
