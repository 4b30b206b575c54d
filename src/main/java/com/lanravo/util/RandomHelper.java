package com.lanravo.util;

import java.security.SecureRandom;

/** Random values the SDK makes for the user. */
public final class RandomHelper {
    /**
     * Leaves out l, I, O, 0 and 1, which leaves 57 characters.
     */
    private static final String PASSWORD_CHARS =
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int PASSWORD_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomHelper() {
    }

    /** A password for an account the SDK creates on the user's behalf. */
    public static String generateTempPassword() {
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            // nextInt picks uniformly, so 16 characters out of 57 give about 93 bits.
            password.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }
}
