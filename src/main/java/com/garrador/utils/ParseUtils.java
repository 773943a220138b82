/*
 * Static string helpers: parse a comma list or a run of single digits into ints, test for
 * non-blank text, and compare two codes with null treated as a value.
 */
package com.garrador.utils;

public class ParseUtils {
    /** "01279" gives {0,1,2,7,9}; a list with commas ("10,20,300,400") gives its numbers */
    public static int[] parseInts(String s) {
        if (s == null) {
            return new int[0];
        }
        // Any comma switches to whole-number parsing: each trimmed piece goes to Integer.parseInt,
        // so "1, 2" gives {1,2} while an empty piece such as in "1,,2" throws
        // NumberFormatException.
        if (s.contains(",")) {
            String[] parts = s.split(",");
            int[] out = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                out[i] = Integer.parseInt(parts[i].trim());
            }
            return out;
        }
        // Without a comma, every non-digit is dropped and each remaining digit becomes one
        // element, so "a1-2" gives {1,2} and "" gives an empty array.
        String digits = s.replaceAll("[^0-9]", "");
        int[] out = new int[digits.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = digits.charAt(i) - '0';
        }
        return out;
    }

    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isSameCode(String a, String b) {
        // Two nulls count as the same code; null against non-null never matches.
        return a == null ? b == null : a.equals(b);
    }
}
