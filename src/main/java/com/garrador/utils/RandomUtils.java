/*
 * Builds random strings by drawing each character independently from a 36-character alphabet of
 * lowercase letters and digits, using one shared Random.
 */
package com.garrador.utils;

import java.util.Random;

public class RandomUtils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    public static String randomString(int length) {
        // A length of 0 gives an empty string; a negative length makes this constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
