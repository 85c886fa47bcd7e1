/*
 * Builds random strings by picking each character independently and uniformly from an alphabet,
 * using one shared SecureRandom.
 */
package com.melravo.sdk.common;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random strings over an alphabet.
 */
public class StringGenerator {
    private static final Random random = new SecureRandom();

    public enum AlphaBet {
        ALPHANUMERIC("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");

        private final String chars;

        AlphaBet(String chars) {
            this.chars = chars;
        }
    }

    public static String generate(AlphaBet alphaBet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(n) gives 0..n-1, always a valid index. With the 62 alphanumeric characters
            // each position has 62 equally likely choices, and length 0 gives an empty string.
            sb.append(alphaBet.chars.charAt(random.nextInt(alphaBet.chars.length())));
        }
        return sb.toString();
    }
}
