/*
 * Joins a string, an int, a string and an int in that order, so concat("x", 1, "y", 2) gives
 * "x1y2".
 */
package app.garrador.listeners;

public final class ConcatHelper {

    public static String concat(String a, int b, String c, int d) {
        return a + b + c + d;
    }
}
