/*
 * Keeps entries in a doubly linked list of nodes that cannot be modified, with head and tail
 * pointers, appending at the tail and finding keys by a linear scan from the head. Each iterator
 * it hands out is registered as a weak key in a WeakHashMap. remove notifies every registered
 * listener before unlinking the node, so iterators can step past the removed node while its links
 * are still intact. equals, hashCode and toString all walk the list through iterator().
 */
package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 双向链表，支持O(1)尾部添加元素
 */

public class LinkedIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {
    public Node<K, V> tail;
    public Node<K, V> head;

    /**
     * Only the key set is read, in remove; both places that register an iterator store
     * Boolean.FALSE as the value.
     */
    public WeakHashMap<RemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    /**
     * Incremented by each append and decremented by remove only when the key was found.
     */
    public int size = 0;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof  LinkedIterableMap)) {
            return false;
        }
        LinkedIterableMap map = (LinkedIterableMap) obj;
        // Sizes are compared first, so lists of different length fail without a walk; the loop
        // then compares pairs in order, so the same entries in another order are unequal.
        if (size != map.size) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator = iterator();
        Iterator another = map.iterator();
        while(iterator.hasNext() && another.hasNext()) {
            Map.Entry<K, V> next = iterator.next();
            Object anotherNext = another.next();
            if ((next == null && anotherNext != null) ||
                 (next != null && !next.equals(anotherNext))) {
                return false;
            }
        }
        return !iterator.hasNext() && !another.hasNext();
    }

    public Node<K, V> findEntry(K key) {
        // Returns the first node whose key equals the argument, or null when none matches or the
        // list is empty; equals is called on the stored key, so reaching a node with a null key
        // throws NullPointerException.
        Node<K, V> current = head;
        while (current != null && !current.key.equals(key)) {
            current = current.next;
        }
        return current;
    }

    //每次遍历都会创建一个迭代器对象,利用WeakHashMap来管理这个对象，一但被GC回收之后
    //会自动从WeakHashMap中移除这个迭代器对象
    public interface RemovalListener<K, V> {
        void onEntryRemoved(Node<K, V> entry);
    }

    //用于遍历双向链表，并在遍历过程中检查和处理节点的移除事件
    public class ListenableIterator implements Iterator, RemovalListener<K, V> {
        public Node<K, V> current;
        /**
         * While true, next() starts from head rather than from current.next; onEntryRemoved sets
         * it again when the removed node was the first, so iteration resumes at the new head.
         */
        public boolean atStart = true;
        @Override
        public boolean hasNext() {
            if (atStart) {
                return head != null;
            }
            return current != null && current.next != null;
        }

        @Override
        public Object next() {
            if (atStart) {
                atStart = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public void onEntryRemoved(Node<K, V> entry) {
            //检查被删除的节点是否是当前节点，并将当前节点的前一个节点设为当前节点，并检查是否是头部
            if (entry == current) {
                // remove calls listeners before it rewires prev.next, and afterwards the
                // predecessor's next is the removed node's successor. Example: over A, B, C with
                // current B, removing B sets current to A, and the following next() returns C.
                current = current.prev;
                atStart = current == null;
            }
        }
    }

    /**
     * Registering before returning makes every later remove notify this iterator.
     */
    public ListenableIterator iteratorWithListener() {
        ListenableIterator iterator = new ListenableIterator();
        iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }


    public static class Node<K, V> implements Map.Entry<K, V> {
        public final K key;
        public final V value;
        public Node<K, V> next;
        public Node<K, V> prev;

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node<K, V> node = (Node<K, V>) obj;
            // Both key and value are compared with equals, so a null key or value in this node
            // throws; only other Node instances can be equal.
            return key.equals(node.key) && value.equals(node.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public int hashCode() {
            // XOR of the key and value hashes follows the Map.Entry hashCode rule, matching equals
            // on key and value.
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    //尾部添加
    public Node<K,V> append(K key, V value) {
        Node<K,V> node = new Node<>(key, value);
        // For an empty list the node becomes both head and tail; otherwise it is chained after the
        // old tail, and tail then moves to it.
        ++size;
        if (tail == null) {
            head = node;
            tail = node;
        } else {
            tail.next = node;
            node.prev = tail;
        }
        tail = node;
        return tail;
    }

    //删除节点
    public V remove(K key) {
        Node<K, V> entry = findEntry(key);
        if (entry == null) {
            return null;
        }
        --size;
        // Listeners run while the node still holds its prev and next links, which stepCurrent and
        // stepEnd rely on; unlinking only happens after.
        if (!iterators.isEmpty()) {
            for (RemovalListener<K, V> iterator : iterators.keySet()) {
                iterator.onEntryRemoved(entry);
            }
        }
        Node<K, V> prev = entry.prev;
        Node<K, V> next = entry.next;
        if (prev != null) {
            prev.next = next;
        } else {
            head = next;
        }
        // entry.next still equals next here. Clearing the removed node's own links afterwards
        // stops it pointing into the list.
        if (entry.next != null) {
            entry.next.prev = prev;
        } else {
            tail = prev;
        }
        entry.next = null;
        entry.prev = null;
        return entry.value;
    }

        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            // The iterator is bounded by the current head and tail, so nodes appended after it is
            // created are not visited; an empty list gives a null start and hasNext is false.
            ForwardIterator<K, V> iterator = new ForwardIterator<>(head, tail);
            iterators.put(iterator, Boolean.FALSE);
            return iterator;
        }

    public abstract static class BaseIterator<K, V> implements Iterator, RemovalListener<K, V> {

        /**
         * The last node to return: once next() yields it, current becomes null.
         */
        public Node<K, V> end;

        public Node<K, V> current;

        public abstract Node<K, V> stepEnd(Node<K, V> newEnd);

        public abstract Node<K, V> stepCurrent(Node<K, V> current);

        public BaseIterator(Node<K, V> current, Node<K, V> end) {
            this.end = end;
            this.current = current;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        /**
         * Three cases. If the removed node is both current and end, iteration ends. If it is only
         * end, end steps back toward current. If it is only current, current steps on, or becomes
         * null when it already equals end. Example, going forward over A, B, C with current B and
         * end C: removing B moves current to C, and removing C moves end to B.
         */
        @Override
        public void onEntryRemoved(Node<K, V> entry) {
            if (end == entry && entry == current) {
                current = null;
                end = null;
            }
            if (end == entry) {
                end = stepEnd(end);
            }
            if (current == entry) {
                current = current != end && end != null ? stepCurrent(current) : null;
            }
        }

        @Override
        public Object next() {
            Node<K, V> next = current;
            // Returns the stored node and advances unless that node was the end, so the end node
            // is the last one handed out.
            current = current == end || end == null ? null : stepCurrent(current);
            return next;
        }
    }

    //正向迭代器，从头部遍历到尾部
    public static class ForwardIterator<K, V> extends BaseIterator<K, V> {

        public ForwardIterator(Node<K, V> current, Node<K, V> end) {
            super(current, end);
        }

        @Override
        public Node<K, V> stepEnd(Node<K, V> newEnd) {
            return newEnd.prev;
        }

        @Override
        public Node<K, V> stepCurrent(Node<K, V> current) {
            return current.next;
        }
    }

    //反向迭代器，从尾部到头部遍历
    public static class ReverseIterator<K, V> extends BaseIterator<K, V> {

        /**
         * Stepping follows prev links, so current should be the later node and end the earlier
         * one.
         */
        public ReverseIterator(Node<K, V> current, Node<K, V> end) {
            super(current, end);
        }

        @Override
        public Node<K, V> stepEnd(Node<K, V> newEnd) {
            return newEnd.next;
        }

        @Override
        public Node<K, V> stepCurrent(Node<K, V> current) {
            return current.prev;
        }
    }

    @Override
    public int hashCode() {
        // Adds the entry hashes; addition ignores order, so lists that equals accepts get equal
        // sums. The iterator used here is registered like any other.
        int hash = 0;
            Iterator<Map.Entry<K, V>> iter = iterator();
            while (iter.hasNext()) hash += iter.next().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Example: entries a=1 and b=2 give "[a=1, b=2]"; an empty list gives "[]".
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while(iterator.hasNext()) {
            Map.Entry<K, V> next = iterator.next();
            builder.append(next.toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
