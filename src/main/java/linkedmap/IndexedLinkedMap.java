/*
 * Keeps a HashMap from each key to its list node beside the inherited linked list, so lookup and
 * membership take one hash probe, while removal unlinks through the parent and then drops the
 * index entry.
 */
package linkedmap;

import java.util.HashMap;

/**
 * LinkedIterableMap 支持通过索引来回溯节点
 */

public class IndexedLinkedMap<K, V> extends LinkedIterableMap<K, V> {
    public HashMap<K, Node<K, V>> index = new HashMap<>();

    //若键不存在，则保存若key，value;若key已存在，返回键关联的值
    public V putIfAbsent(K key, V value) {
        Node<K, V> v = index.get(key);
        if (v != null) {
            return v.value;
        }
        v = append(key, value);
       index.put(key, v);
        return null;
    }

    @Override
    public Node<K, V> findEntry(K key) {
        //O(1)
        return index.get(key);
    }

    public boolean contains(K key) {
        return index.containsKey(key);
    }

    @Override
    public V remove(K key) {
        V value = super.remove(key);
        index.remove(key);
        return value;
    }
}
