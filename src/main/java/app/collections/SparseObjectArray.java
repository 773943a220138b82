package app.collections;

/**
 * SparseObjectArrays map integers to Objects. Unlike a normal array of Objects,
 * there can be gaps in the indices. Keys are kept as primitive ints, so they are not
 * auto-boxed, and no extra entry object is needed for each mapping.
 *
 * <p>Note that this container keeps its mappings in an array data structure, using a binary search to find
 * keys. Adds and removes require inserting and deleting entries in the array.</p>
 *
 * <p>The container automatically compacts its data whenever it is necessary to grow the size
 * of the binary indices array.</p>
 *
 */
public class SparseObjectArray<E> implements Cloneable {
    /**
     * Marker stored in a value slot for a removed key; get treats it as absent and gc drops it.
     */
    public static final Object DELETED = new Object();
    /**
     * True while DELETED markers may sit below size; index-based access and size() compact first
     * so positions count only live entries.
     */
    public boolean mGarbage = false;

    /**
     * Creates a new SparseObjectArray containing no mappings.
     */
    public SparseObjectArray() {
        this(10);
    }

    /**
     * Creates a new SparseObjectArray containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.  If you supply an initial capacity of 0, the
     * sparse array will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     */
    public SparseObjectArray(int initialCapacity) {
        if (initialCapacity == 0) {
            mKeys = ArrayHelper.EMPTY_INTS;
            mValues = ArrayHelper.EMPTY_OBJECTS;
        } else {
            // Both arrays take the same idealSize length, so they always stay equal in length.
            mKeys = new int[initialCapacity = ArrayHelper.idealSize(initialCapacity)];
            mValues = new Object[initialCapacity];
        }
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(int key, E value) {
        int i = size;
        // Keys are kept in ascending order; a key not above the last one goes through insert's
        // binary search, and a larger key is simply appended.
        if (i != 0 && key <= mKeys[i - 1]) {
            insert(key, value);
            return;
        }

        // Compacting first may free enough slots to avoid allocating new arrays.
        if (mGarbage && size >= mKeys.length) {
            gc();
        }

        i = size;
        if (i >= mKeys.length) {
            // Grows to idealSize(size + 1) and copies both arrays in full, keeping them parallel.
            final int n = ArrayHelper.idealSize(i + 1);

            final int[] nKeys = new int[n];
            final Object[] nValues = new Object[n];

            System.arraycopy(mKeys, 0, nKeys, 0, mKeys.length);
            System.arraycopy(mValues, 0, nValues, 0, mValues.length);

            mKeys = nKeys;
            mValues = nValues;
        }

        mKeys[i] = key;
        mValues[i] = value;
        size = i + 1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SparseObjectArray<E> clone() {
        SparseObjectArray<E> clone = null;
        try {
            clone = (SparseObjectArray<E>) super.clone();
            // The arrays are copied so the clone and the original can change independently; the
            // value objects themselves are shared.
            clone.mKeys = mKeys.clone();
            clone.mValues = mValues.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void delete(int key) {
        final int i = ArrayHelper.binarySearch(mKeys, size, key);
        // Only marks the slot; deleting an absent or already deleted key changes nothing.
        if (i >= 0 && mValues[i] != DELETED) {
            mValues[i] = DELETED;
            mGarbage = true;
        }

    }

    /**
     * Stable compaction that keeps key order: keys [1,3,5] with values [a,DELETED,c] become [1,5]
     * and [a,c], size 2. Vacated value slots are nulled.
     */
    public final void gc() {
        int n = size;
        int o = 0;
        int[] keys = mKeys;
        Object[] values = mValues;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }

        mGarbage = false;
        size = o;
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public E get(int key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E get(int key, E valueIfKeyNotFound) {
        int i = ArrayHelper.binarySearch(mKeys, size, key);
        // A negative index means the key is absent; a DELETED slot counts as absent too.
        if (i < 0 || mValues[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return (E) mValues[i];
        }
    }

    /**
     * Returns the key that the specified position maps to.
     */
    public int keyAt(int index) {
        if (mGarbage) {
            gc();
        }

        return mKeys[index];
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * SparseObjectArray stores.
     */
    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (mGarbage) {
            gc();
        }

        return (E) mValues[index];
    }

    /**
     * Associates the specified key with the given value, replacing any
     * previous value and keeping the keys sorted.
     */
    public void insert(int key, E value) {
        final int i = ArrayHelper.binarySearch(mKeys, size, key);
        if (i >= 0) {

            mValues[i] = value;
        } else {
            // Flips the negative result into the insertion point: -3 gives 2.
            int insertAt = ~i;
            //如果插入的下标小于已存放的数组size,说明给定数组中存在这样一个空位
            if (insertAt < size && mValues[insertAt] == DELETED) {
                // Reusing the marker slot keeps order, since the new key lies between its
                // neighbours, and no entries need shifting.
                mKeys[insertAt] = key;
                mValues[insertAt] = value;
                return;
            }
            //如果需要扩容,则gc一下，即removed的值重新整合,并取得重新整合后的插入位置
            if (mGarbage && size >= mKeys.length) {
                gc();
                // Search again because indices may have changed.
                insertAt = ~ArrayHelper.binarySearch(mKeys, size, key);
            }
            //是否需要扩容
            if (size >= mKeys.length) {
                // Same growth rule as put.
                int n = ArrayHelper.idealSize(size + 1);

                int[] nKeys = new int[n];
                Object[] nValues = new Object[n];

                System.arraycopy(mKeys, 0, nKeys, 0, mKeys.length);
                System.arraycopy(mValues, 0, nValues, 0, mValues.length);

                mKeys = nKeys;
                mValues = nValues;
            }
            //长度之差，用于拷贝使用
            if (size - insertAt != 0) {
                // Shifts the tail right by one to open insertAt: size 4 and insertAt 1 move three
                // entries.
                System.arraycopy(mKeys, insertAt, mKeys, insertAt + 1, size - insertAt);
                System.arraycopy(mValues, insertAt, mValues, insertAt + 1, size - insertAt);
            }
            mKeys[insertAt] = key;
            mValues[insertAt] = value;
            size++;
        }
    }

    /**
     * Returns the number of key-value mappings that this SparseObjectArray
     * currently stores.
     */
    public int size() {
        // Compacts first so the count excludes deleted entries.
        if (mGarbage) {
            gc();
        }

        return size;
    }

    /**
     * Returns a string representation of this object.
     */
    @Override
    public String toString() {
        // size() also compacts, so the size field read in the loop holds only live entries.
        if (size() <= 0) {
            return "{}";
        }

        // Capacity of 28 characters per entry is only a starting size; the builder grows as
        // needed.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // Printing the map as its own value would recurse without end.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Sorted ascending in [0, size); mValues is parallel by index.
     */
    public int[] mKeys;
    public Object[] mValues;
    public int size;
}
