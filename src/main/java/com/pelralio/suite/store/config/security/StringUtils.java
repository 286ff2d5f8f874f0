/*
 * Generates random strings of uppercase letters and digits with SecureRandom, for reference
 * suffixes.
 */
package com.pelralio.suite.store.config.security;

import java.security.SecureRandom;

/** Random suffixes for references (invoice numbers). */
public final class StringUtils {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    /**
     * Length zero yields an empty string; a negative length makes the StringBuilder constructor
     * throw.
     */
    public static String generateRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}
