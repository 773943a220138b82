/*
 * Digit and int-array helpers; parseDigits makes two passes over the text, one to count digits so
 * the array is sized exactly and one to fill it.
 */
package util;

/**
 * 字符串与数字数组工具
 */
public class StringUtils {

    // "01279" -> {0, 1, 2, 7, 9}，非数字字符跳过
    public static int[] parseDigits(String text) {
        if (text == null) {
            return new int[0];
        }
        // The first pass only counts digits; for "0a1" the count is 2, so the array has no unused
        // slots.
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                count++;
            }
        }
        int[] digits = new int[count];
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits[n++] = text.charAt(i) - '0';
            }
        }
        return digits;
    }

    /**
     * Same result as parseDigits, under a second name.
     */
    public static int[] toIntArray(String text) {
        return parseDigits(text);
    }

    /**
     * Whitespace counts as content here, so " " returns true, unlike ParseUtils.hasText.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * A null array contains nothing; otherwise a linear scan returns at the first equal element.
     */
    public static boolean contains(int[] values, int value) {
        if (values == null) {
            return false;
        }
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
