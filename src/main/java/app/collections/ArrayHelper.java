package app.collections;

/**
 * Array helpers for SparseObjectArray: shared empty arrays, the growth size and the binary search
 * over the sorted key prefix.
 */
class ArrayHelper {
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Capacity for at least need entries: the largest count whose 4-byte array fills a power-of-two
     * block less a 12-byte header (need 11 gives 13).
     */
    static int idealSize(int need) {
        for (int i = 4; i < 32; i++) {
            if (need * 4 <= (1 << i) - 12) {
                return ((1 << i) - 12) / 4;
            }
        }
        return need;
    }

    /**
     * Index of value in array[0, size), or ~insertionPoint when absent.
     */
    static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
