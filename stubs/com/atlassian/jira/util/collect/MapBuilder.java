// Stand-in for Jira's MapBuilder: builds a map from a start map and added entries, keeping their order.
package com.atlassian.jira.util.collect;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder<K, V> {
    private final Map<K, V> map = new LinkedHashMap<>();

    public static <K, V> MapBuilder<K, V> newBuilder(Map<? extends K, ? extends V> start) {
        MapBuilder<K, V> builder = new MapBuilder<>();
        if (start != null) {
            builder.map.putAll(start);
        }
        return builder;
    }

    public MapBuilder<K, V> add(K key, V value) {
        map.put(key, value);
        return this;
    }

    /** An unmodifiable copy. */
    public Map<K, V> toMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public HashMap<K, V> toHashMap() {
        return new HashMap<>(map);
    }
}
