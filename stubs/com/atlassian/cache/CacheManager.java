// Stand-in for Atlassian Cache's CacheManager: hands out one in-memory cache per name.
package com.atlassian.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheManager {
    private final Map<String, Cache<?, ?>> caches = new HashMap<>();

    /** The cache of that name; the first call makes it with its loader and settings. */
    @SuppressWarnings("unchecked")
    public synchronized <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, key -> new Cache<>(loader, settings));
    }
}
