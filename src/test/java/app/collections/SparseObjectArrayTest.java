/*
 * Exercises a sparse int-keyed array: out-of-order puts, insert on an existing key, delete,
 * lookups with and without a default, positional access, and growth from capacity 0 past 50
 * entries.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseObjectArrayTest {

    @Test
    public void putInsertDeleteAndLookups() {
        SparseObjectArray<String> array = new SparseObjectArray<>(0);
        array.put(5, "e");
        array.put(1, "a");
        array.put(3, "c");
        array.put(9, "i");
        array.insert(3, "C");
        // toString lists keys in ascending order, and insert on key 3 replaced "c".
        assertEquals("{1=a, 3=C, 5=e, 9=i}", array.toString());

        array.delete(3);
        assertNull(array.get(3));
        assertEquals("x", array.get(3, "x"));
        array.put(2, "b");
        // After 3 is deleted and 2 added, the keys are 1, 2, 5, 9, so position 1 holds key 2 and
        // position 3 holds "i".
        assertEquals(4, array.size());
        assertEquals(2, array.keyAt(1));
        assertEquals("i", array.valueAt(3));

        for (int k = 10; k < 60; k++) array.put(k, "v" + k);
        array.delete(1);
        // Adding the 50 keys 10 to 59 gives 54 entries, and deleting 1 leaves 53, with 2 now the
        // smallest key.
        assertEquals(53, array.size());
        assertEquals("v25", array.get(25));
        assertEquals(2, array.keyAt(0));
    }
}
