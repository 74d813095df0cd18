// Stand-in for the host platform: a cache that forgets the least recently used entries.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxSize entries, dropping the least recently used one.
 */
public class LRUCache<K, V> {

    private final Map<K, V> entries;

    public LRUCache(int maxSize) {
        this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return entries.get(key);
    }

    /**
     * @return the value the key had before, or null
     */
    public synchronized V put(K key, V value) {
        return entries.put(key, value);
    }
}
