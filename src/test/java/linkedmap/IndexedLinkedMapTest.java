/*
 * Checks that an IndexedLinkedMap iterator skips entries removed mid-iteration, and that size,
 * contains, remove and toString agree afterwards.
 */
package linkedmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IndexedLinkedMapTest {

    @Test
    public void removalDuringIterationSkipsRemovedEntries() {
        IndexedLinkedMap<String, Integer> map = new IndexedLinkedMap<>();
        // Each value is the letter's offset plus one ('c' - 'a' + 1 = 3); every first put returns
        // null.
        for (String k : new String[] {"a", "b", "c", "d"}) assertNull(map.putIfAbsent(k, k.charAt(0) - 'a' + 1));
        // A duplicate key keeps its old value 2 and returns it.
        assertEquals(Integer.valueOf(2), map.putIfAbsent("b", 9));

        List<String> seen = new ArrayList<>();
        Iterator<Map.Entry<String, Integer>> it = map.iterator();
        seen.add(it.next().getKey());
        map.remove("b");
        seen.add(it.next().getKey());
        // Removing "d", the last entry still ahead, leaves nothing to iterate.
        map.remove("d");
        assertFalse(it.hasNext());
        assertEquals(List.of("a", "c"), seen);
        assertEquals("[a=1, c=3]", map.toString());
        assertEquals(2, map.size);
        assertFalse(map.contains("b"));
        assertNull(map.remove("b"));
    }
}
