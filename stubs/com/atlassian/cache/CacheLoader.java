// Stand-in for Atlassian Cache's CacheLoader: gives the value of a key the cache does not hold.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
