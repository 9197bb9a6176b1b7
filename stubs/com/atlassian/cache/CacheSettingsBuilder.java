// Stand-in for Atlassian Cache's CacheSettingsBuilder: the stand-in is one node, so replication settings change nothing.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterWriteMillis;
    private Integer maxEntries;

    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    public CacheSettingsBuilder replicateSynchronously() {
        return this;
    }

    /**
     * Atlassian Cache records the flushable flag in its settings; this stub drops it.
     */
    public CacheSettingsBuilder flushable() {
        return this;
    }

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        this.expireAfterWriteMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWriteMillis, maxEntries);
    }
}
