// Stand-in for Atlassian Cache's Cache: an in-memory map whose entries expire after the settings' time.
package com.atlassian.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory map where expiry is checked only when a key is read, and the earliest-written
 * entries are dropped past maxEntries; unlike Atlassian Cache, it has no remove.
 */
public class Cache<K, V> {
    private final CacheLoader<K, V> loader;
    private final CacheSettings settings;
    private final Map<K, Entry<V>> entries = new LinkedHashMap<>();

    public Cache(CacheLoader<K, V> loader, CacheSettings settings) {
        this.loader = loader;
        this.settings = settings;
    }

    /** The value, or what the loader gives for the key; null when there is neither. */
    public synchronized V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry != null && settings.getExpireAfterWriteMillis() != null
                && System.currentTimeMillis() - entry.written > settings.getExpireAfterWriteMillis()) {
            entries.remove(key);
            entry = null;
        }
        if (entry != null) {
            return entry.value;
        }
        if (loader == null) {
            return null;
        }
        V value = loader.load(key);
        if (value != null) {
            put(key, value);
        }
        return value;
    }

    public synchronized void put(K key, V value) {
        entries.remove(key);
        entries.put(key, new Entry<>(value));
        Integer maxEntries = settings.getMaxEntries();
        Iterator<K> oldest = entries.keySet().iterator();
        while (maxEntries != null && entries.size() > maxEntries && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
    }

    private static final class Entry<V> {
        private final V value;
        private final long written = System.currentTimeMillis();

        private Entry(V value) {
            this.value = value;
        }
    }
}
