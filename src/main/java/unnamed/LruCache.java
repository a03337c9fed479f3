/*
 * A size-bounded cache that evicts the least recently used entries first. Entries live in an
 * access-ordered LinkedHashMap, and each one carries the size sizeOf gave it. put trims from the
 * oldest end until currentSize is within maxSize. Subclasses can override sizeOf to weigh values
 * and onItemEvicted to react to removals; get, put, remove and trimToSize synchronize on the
 * instance.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<T, Y> {
    // access order, so iteration starts at the least recently used entry
    public final Map<T, Entry<Y>> cache = new LinkedHashMap(100, 0.75f, true);
    /**
     * Running total of the stored entries' sizes: put adds to it, while replacement, remove and
     * eviction subtract.
     */
    public long currentSize;
    public final long initialSize;
    public long maxSize;

    public static final class Entry<Y> {
        /**
         * The size is recorded at insertion, so removal subtracts exactly what was added even if
         * sizeOf would now return something else.
         */
        public final int size;
        public final Y value;

        public Entry(Y y, int i) {
            value = y;
            size = i;
        }
    }

    public LruCache(long j) {
        initialSize = j;
        maxSize = j;
    }

    public final void trimToMaxSize() {
        trimToSize(maxSize);
    }

    @Nullable
    public synchronized Y get(@NonNull T t) {
        Entry<Y> entry;
        entry = cache.get(t);
        return entry != null ? entry.value : null;
    }

    public synchronized long getMaxSize() {
        return maxSize;
    }

    /**
     * By default every value counts as 1, which makes maxSize a limit on the number of entries.
     */
    public int sizeOf(@Nullable Y y) {
        return 1;
    }

    public void onItemEvicted(@NonNull T t, @Nullable Y y) {
    }

    @Nullable
    public synchronized Y put(@NonNull T t, @Nullable Y y) {
        Entry<Y> entry;
        int sizeOf = sizeOf(y);
        // A value at least as large as maxSize is never stored and is reported to onItemEvicted at
        // once, and any existing entry for the key stays. With the default sizes and maxSize 1,
        // every put is rejected this way.
        if (sizeOf >= maxSize) {
            onItemEvicted(t, y);
            return null;
        }
        if (y != null) {
            currentSize += sizeOf;
        }
        Y previousValue = null;
        if (y != null) {
            entry = new Entry<>(y, sizeOf);
        } else {
            entry = null;
        }
        // The map returns the entry this key replaced, and its size is subtracted so the key is
        // not counted twice. Replacing a size-3 value with a size-5 one therefore raises
        // currentSize by 2.
        entry = cache.put(t, entry);
        if (entry != null) {
            currentSize -= entry.size;
            // The old value is reported as evicted only when it differs from the new one; putting
            // an equal value again does not call onItemEvicted.
            if (!entry.value.equals(y)) {
                onItemEvicted(t, entry.value);
            }
        }
        // Trimming runs after the insert, when the new entry is the most recently used, so it is
        // the last candidate for eviction.
        trimToMaxSize();
        if (entry != null) {
            previousValue = entry.value;
        }
        return previousValue;
    }

    @Nullable
    public synchronized Y remove(@NonNull T t) {
        Entry<Y> entry;
        entry = cache.remove(t);
        if (entry == null) {
            return null;
        }
        currentSize -= entry.size;
        return entry.value;
    }

    public synchronized void trimToSize(long j) {
        // Each pass takes the first entry in access order, the least recently used one, removes it
        // through the iterator and reports it. For example, with maxSize 3, entries A, B and C
        // used in that order, and D added, A is evicted.
        while (this.currentSize > j) {
            Iterator<Map.Entry<T, Entry<Y>>> it = this.cache.entrySet().iterator();
            Map.Entry<T, Entry<Y>> next = it.next();
            Entry<Y> value = next.getValue();
            this.currentSize -= value.size;
            T key = next.getKey();
            it.remove();
            onItemEvicted(key, value.value);
        }
    }

    /**
     * Empties the cache through trimToSize(0), so every entry is reported to onItemEvicted, least
     * recently used first.
     */
    public void evictAll() {
        trimToSize(0);
    }
}
